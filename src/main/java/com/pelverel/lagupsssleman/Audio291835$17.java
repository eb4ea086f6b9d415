/*
 * When track info arrives, closes dialog 3, fills the activity's track fields from the item and
 * the info, marks track info as showing, then opens dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291835$17 implements InfoDialogListener
{

	final Audio291835 this$0;
	final AudioItem item;

	Audio291835$17(Audio291835 activity, AudioItem audioItem)
	{
		this$0 = activity;
		item = audioItem;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio291835.access$5300(this$0);
		this$0.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		Audio291835.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio291835.access$5500(this$0);
		this$0.showDialog(2);
	}
}
