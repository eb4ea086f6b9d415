/*
 * Runnable that closes dialog 3 on the Audio291859 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291859$19 implements Runnable {
	
	final Audio291859 this$0;
	
	 Audio291859$19(final Audio291859 activity) {
		super();
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
