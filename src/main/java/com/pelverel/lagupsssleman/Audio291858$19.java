/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291858$19 implements Runnable {
	final Audio291858 this$0;

	Audio291858$19(Audio291858 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
