package com.pelverel.lagupsssleman;

/**
 * This passes the TrackInfo for a track to the Show Track Info dialog
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio291857 activity;
	private final AudioItem item;

	/**
	 * Constructor with Audio291857 and AudioItem
	 * @param activity
	 * @param item
	 */
	TrackInfoLoadedCallback(Audio291857 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Receive the resulting TrackInfo, which is used to assemble the data needed by
	 * the Show Track Info dialog.
	 */
	@Override 
	public void onResult(final TrackInfo trackInfo) {
		// Remove the progress dialog
		activity.removeDialog(Audio291857.DIALOG_WAIT_FOR_TRACK_INFO);
		activity.restoreDialog();
		// Set trackInfoTitle
		activity.trackInfoTitle = item.title;
		// Get result of this operation
		if (trackInfo != null) {
			// Set trackInfoArtist, trackInfoAlbum, and trackInfoYear from the TrackInfo
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// Set trackInfoArtist, trackInfoAlbum, and trackInfoYear to ""
			activity.trackInfoArtist = "";
			// A null result still opens the dialog, with artist, album and year left blank.
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Set trackInfoShoutcast to ""
		activity.trackInfoShoutcast = "";
		// Set trackInfoDescription to item.description
		activity.trackInfoDescription = item.description;

		// Called after every trackInfo field has been overwritten, so nothing from a previously
		// shown track carries over.
		activity.determineWhetherOhlohSearchLinksShouldBeDisplayed();

		// Show the track info dialog
		activity.showingTrackInfo = true;

		// Menus are restored after the fields are set here. ShowBasicTrackInfoRunnable restores
		// them before.
		activity.restoreMenus();
		activity.showDialog(Audio291857.DIALOG_TRACK_INFO);
	}

}
