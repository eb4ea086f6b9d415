/*
 * Runnable that removes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291851$19
        implements Runnable {
    final Audio291851 this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }

    Audio291851$19(Audio291851 activity) {
        this.this$0 = activity;
        return;
    }
}
