package com.pelverel.lagupsssleman;

import android.widget.Toast;

/**
 * Akan menampilkan toast menampilkan kesalahan, dalam kasus informasi track
 * tidak tersedia.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audio291838 owner;
	
	TrackInfoErrorToast(Audio291838 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Must run on a thread with a Looper, normally the UI thread, since Toast needs one to
		// show.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
