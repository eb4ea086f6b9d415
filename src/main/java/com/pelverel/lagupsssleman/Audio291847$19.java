/*
 * Removes the activity's DIALOG_METADATA_PROGRESS dialog, then shows the unable_to_get_track_info
 * string resource as a toast over the activity.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio291847$19 implements Runnable {
    final Audio291847 this$0;

    Audio291847$19(Audio291847 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audio291847.DIALOG_METADATA_PROGRESS);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
