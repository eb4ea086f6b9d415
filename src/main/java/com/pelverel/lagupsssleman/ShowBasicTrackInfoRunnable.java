package com.pelverel.lagupsssleman;

/**
 * Shows basic track info (track name and the description for the track)
 */
final class ShowBasicTrackInfoRunnable implements Runnable {

	private final Audio291857 activity;
	private final AudioItem item;

	/**
	 * Constructor with Audio291857 and AudioItem
	 * @param activity
	 * @param item
	 */
	ShowBasicTrackInfoRunnable(Audio291857 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Just show track title and description
	 */
	@Override
	final public void run() {
		// Remove the progress dialog
		activity.removeDialog(Audio291857.DIALOG_WAIT_FOR_TRACK_INFO);
		// Same sequence as TrackInfoLoadedCallback with a null result, except that menus are
		// restored before the fields are set.
		activity.restoreDialog();
		activity.restoreMenus();
		// Set trackInfoTitle
		activity.trackInfoTitle = item.title;
		// Set trackInfoArtist, trackInfoAlbum, and trackInfoYear to ""
		activity.trackInfoArtist = "";
		// Artist, album and year are always blank here. Only the title and description come from
		// the item.
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		// Set trackInfoShoutcast to ""
		activity.trackInfoShoutcast = "";

		// Set trackInfoDescription to item.description
		activity.trackInfoDescription = item.description;

		activity.determineWhetherOhlohSearchLinksShouldBeDisplayed();

		// Show the track info dialog
		activity.showingTrackInfo = true;
		activity.showDialog(Audio291857.DIALOG_TRACK_INFO);

	}

}
