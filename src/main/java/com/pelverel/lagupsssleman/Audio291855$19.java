/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as context.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291855$19 implements Runnable {

    Audio291855$19(Audio291855 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio291855 outer;
}
