/*
 * Runnable that shows one item's track info without looked-up details: it closes dialog 3, takes
 * title and description from the item, blanks the other fields and opens dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291835$18
	implements Runnable
{

	final Audio291835 this$0;
	final AudioItem item;

	Audio291835$18(Audio291835 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void run()
	{
		this$0.removeDialog(3);
		Audio291835.access$5300(this$0);
		Audio291835.access$5500(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		Audio291835.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
