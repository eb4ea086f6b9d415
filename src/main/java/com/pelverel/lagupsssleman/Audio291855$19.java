package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291855$19 implements Runnable {

    Audio291855$19(Audio291855 audio291855)
    {
        this.outer = audio291855;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio291855 outer;
}
