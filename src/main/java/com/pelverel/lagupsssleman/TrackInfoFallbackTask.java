/*
 * Shows dialog 2 using only the item's title and description, with artist, album and year left
 * blank.
 */
package com.pelverel.lagupsssleman;

/**
 * Akan merender informasi track format generik, tanpa artis, album
 * dan tahun.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio291838 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio291838 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run() {
        owner.removeDialog(3);
        Audio291838.clearTrackInfo(owner);
        // The view is refreshed here, straight after clearing and before the new fields and
        // showingTrackInfo are set, unlike in TrackInfoDialogCallback.
        Audio291838.refreshTrackInfoView(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        Audio291838.fillTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
