/*
 * Fills the owner's track-info fields from the selected item and the received TrackInfo, then
 * shows dialog 2 after removing dialog 3.
 */
package com.pelverel.lagupsssleman;

/**
 * Menampilkan dialog informasi track setelah data track diterima.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio291838 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio291838 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio291838.clearTrackInfo(owner);

        owner.trackInfoTitle = item.title;

        // A null TrackInfo blanks artist, album and year, but title and description still come
        // from the item.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = ""; 
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // All fields are assigned before fillTrackInfo runs, and showingTrackInfo is set before
        // the view refresh.
        Audio291838.fillTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio291838.refreshTrackInfoView(owner);

        owner.showDialog(2);
    }
}
