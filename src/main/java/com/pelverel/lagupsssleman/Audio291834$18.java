/*
 * Opens dialog 2 for one item with only its title and description, after emptying the other
 * track-info fields.
 */
package com.pelverel.lagupsssleman;

final class ErrorRunnable
implements Runnable
{
	final Audio291834 owner;
	final AudioItem item;

	ErrorRunnable(Audio291834 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Mostrar solo el t&iacute;tulo y la descripci&oacute;n del elemento.
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// Same order as the lookup callback: set the fields, save state, then set the flag and
		// show the dialog.
		owner.savePlaybackState();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
