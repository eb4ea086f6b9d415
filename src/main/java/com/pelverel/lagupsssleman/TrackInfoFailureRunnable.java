package com.pelverel.lagupsssleman;

import android.widget.Toast;

/**
 * This is called when we get no track info
 */
final class TrackInfoFailureRunnable implements Runnable {

	private final Audio291857 activity;

	/**
	 * Constructor with Audio291857
	 * @param activity
	 */
	TrackInfoFailureRunnable(Audio291857 activity) {
		this.activity = activity;
	}

	/**
	 * Remove the progress dialog, and show a toast telling about the failure
	 */
	@Override
	final public void run() {
		// Only the progress dialog is removed. No trackInfo fields change and no dialog is shown.
		activity.removeDialog(Audio291857.DIALOG_WAIT_FOR_TRACK_INFO);

		Toast.makeText(
			activity, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}

}
