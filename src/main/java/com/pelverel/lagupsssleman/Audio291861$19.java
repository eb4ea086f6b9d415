/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string from the
 * owning Audio291861.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291861$19 implements Runnable {
    final /* synthetic */ Audio291861 audio;
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio291861$19(Audio291861 owner)
    {
        audio = owner;
    }
}
