/*
 * Callback tied to one activity and audio item; it forwards loaded track info to the activity
 * together with that item.
 */
package com.pelverel.lagupsssleman;

final class Audio291835$16 implements OptionsListener.Callback
{
	final Audio291835 this$0;
	final AudioItem item;

	Audio291835$16(Audio291835 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
	{
		Audio291835.access$3300(this$0, item, trackInfo);
	}

	@Override
	public final void onLoadStatus(String url, int code)
	{
		// Only codes -3 and -1 store the URL in lastUrl; -2 and any other code change nothing.
		switch (code)
		{
			case -3:
			case -1:
				this$0.lastUrl = url;
				break;
			case -2:
				break;
		}
	}
}
