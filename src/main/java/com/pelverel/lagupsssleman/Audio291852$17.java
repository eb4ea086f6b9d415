/*
 * Fills the owner's track-info fields for one audio item, then swaps dialog 3 for dialog 2. Title
 * and description come from the item; artist, album and year become empty when trackInfo is null,
 * and the shoutcast field is always cleared.
 */
package com.pelverel.lagupsssleman;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Audio291852 owner;
		final AudioItem audioItem;

		TrackInfoLoadedCallback(Audio291852 activity, AudioItem item)
		{
			owner = activity;
			audioItem = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			owner.removeDialog(3);
			owner.clearTrackInfoState();
			owner.trackInfoTitle = audioItem.title;
			if (trackInfo!=null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = audioItem.description;
			// The text is refreshed only after every field is set, so the dialog shows the new
			// values.
			owner.refreshTrackInfoText();
			owner.showingTrackInfo = true;
			owner.resetTrackInfoFlags();
			owner.showDialog(2);
		}
}
