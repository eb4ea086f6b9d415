/*
 * Fills the outer Audio291850 track-info fields from the item and the returned TrackInfo, then
 * closes dialog 3 and shows dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291850$17 implements TrackInfoCallback
{
	final Audio291850 outer;
	final AudioItem item;

	Audio291850$17 (Audio291850 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audio291850.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;

		// A null TrackInfo still shows the dialog, with artist, album and year blanked instead of
		// keeping the previous track's values.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio291850.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio291850.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
