package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291837$19 implements Runnable {
    final Audio291837 outer;

    Audio291837$19(Audio291837 owner) {
        outer = owner;
    }

    /**
     * Removes the progress dialog and reports that no track info was found
     */
    @Override
    public final void run() {
       // The info fields and trackInfoShown stay unchanged, and no info dialog is shown.
       outer.removeDialog(3);
    
       // Display error message
       Toast.makeText(
             outer, R.string.unable_to_get_track_info,
             Toast.LENGTH_LONG).show();
    }
}
