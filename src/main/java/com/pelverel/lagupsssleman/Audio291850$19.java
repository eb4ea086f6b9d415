/*
 * Reports a failed track-info lookup to the user as a long toast, with the outer Audio291850
 * object as its context.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291850$19 implements Runnable
{
	final Audio291850 outer;

	Audio291850$19 (Audio291850 audio)
	{
		this.outer = audio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Dismisses dialog 3 first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
