/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291835$19
	implements Runnable
{

	final Audio291835 this$0;

	Audio291835$19(Audio291835 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
