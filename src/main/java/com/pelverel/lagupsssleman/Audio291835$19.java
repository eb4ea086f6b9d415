package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291835$19
	implements Runnable
{

	final Audio291835 this$0;

	Audio291835$19(Audio291835 audio291835)
	{
		this$0 = audio291835;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
