/*
 * Runnable that closes dialog 3 on an Audio291833 and shows the unable_to_get_track_info string.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio291833$19 implements Runnable {
    final Audio291833 audio;

    Audio291833$19(final Audio291833 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
