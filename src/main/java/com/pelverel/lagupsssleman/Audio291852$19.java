/*
 * Replaces dialog 3 with a long toast saying the track info could not be fetched; the owning
 * activity supplies the Context the toast needs.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
		final Audio291852 owner;

		ShowTrackInfoErrorRunnable(Audio291852 activity) {
			owner = activity;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
