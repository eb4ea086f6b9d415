/*
 * Shows track info for an item that has no extra details: it removes dialog 3, resets the owner's
 * fields to the item's title and description with the rest empty, refreshes the text, then shows
 * dialog 2.
 */
package com.pelverel.lagupsssleman;

final class ShowTrackInfoRunnable implements Runnable {
		final Audio291852 owner;
		 final AudioItem audioItem;
		  	
		ShowTrackInfoRunnable (Audio291852 activity, AudioItem item) {
			owner = activity;
			audioItem = item;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.clearTrackInfoState();
			owner.resetTrackInfoFlags();
			owner.trackInfoTitle = audioItem.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = audioItem.description;
			owner.refreshTrackInfoText();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
}
