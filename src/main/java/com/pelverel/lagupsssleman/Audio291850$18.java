/*
 * Shows the same track-info dialog without any lookup result: only the item's title and
 * description are kept, and artist, album, year and shoutcast fields are cleared so nothing from a
 * previous track remains.
 */
package com.pelverel.lagupsssleman;

final class Audio291850$18 implements Runnable
{
	final Audio291850 outer;
	final AudioItem item;

	Audio291850$18 (Audio291850 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio291850.access$5300(this.outer);
		Audio291850.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio291850.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
