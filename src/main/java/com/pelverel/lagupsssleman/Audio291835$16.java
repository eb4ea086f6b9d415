package com.pelverel.lagupsssleman;

final class Audio291835$16 implements OptionsListener.Callback
{
	final Audio291835 this$0;
	final AudioItem item;

	Audio291835$16(Audio291835 activity, AudioItem audioitem)
	{
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackinfo2)
	{
		Audio291835.access$3300(this$0, item, trackinfo2);
	}

	@Override
	public final void onLoadStatus(String s, int i)
	{
		// Only codes -3 and -1 record the URL. Code -2 and any other code change nothing.
		switch (i)
		{
			case -3:
			case -1:
				this$0.lastUrl = s;
				break;
			case -2:
				break;
		}
	}
}
