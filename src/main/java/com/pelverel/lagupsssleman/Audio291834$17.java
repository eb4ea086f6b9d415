/*
 * Receives the track-info lookup result for one item, copies it into the owner's track-info fields
 * and then opens dialog 2. Dialog 3 is removed and the title blink stopped first.
 */
package com.pelverel.lagupsssleman;

final class LocalCallback
implements TrackInfoCallback
{
	final Audio291834 owner;
	final AudioItem item;

	LocalCallback(Audio291834 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.owner.removeDialog(3);
		this.owner.stopTitleBlink();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if ( null != info )
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else
		{
			// Sin informaci&oacute;n: dejar los campos vac&iacute;os.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.savePlaybackState();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
