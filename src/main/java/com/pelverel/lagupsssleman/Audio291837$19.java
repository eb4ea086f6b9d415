package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291837$19 implements Runnable {
    final Audio291837 as;

    Audio291837$19(Audio291837 owner) {
        as = owner;
    }

    /**
     * Removes the progress dialog and reports that no track info was found
     */
    @Override
    public final void run() {
       // The info fields and trackInfoShown stay unchanged, and no info dialog is shown.
       as.removeDialog(3);
    
       // Display error message
       Toast.makeText(
             as, R.string.unable_to_get_track_info,
             Toast.LENGTH_LONG).show();
    }
}
