/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, without opening
 * dialog 2.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class MissingItemRunnable
implements Runnable
{
	final Audio291834 owner;

	MissingItemRunnable(Audio291834 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
