/*
 * Shows track details for one AudioItem on the Audio291859 activity once a TrackInfo result
 * arrives. It closes dialog 3 and fills the activity's track-info fields from the item's title and
 * description plus the artist, album and year of the info. It opens dialog 2 only after the view
 * has been refreshed.
 */
package com.pelverel.lagupsssleman;

final class Audio291859$17 implements TrackInfoCallback {
	
	final Audio291859 this$0;
	final AudioItem val$item;
	
	Audio291859$17(
			final Audio291859 activity, 
			final AudioItem item) {
		super();
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		
		this.this$0.removeDialog(3);
		
		this.this$0.showTrackInfoLeaveApp();
		
		this.this$0.trackInfoTitle = val$item.title;
		
		// A null result blanks artist, album and year rather than leaving values from an earlier
		// track.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.updateTrackInfoView();
		this.this$0.showingTrackInfo = true;
		
		this.this$0.resetTrackInfoLeaveApp();
		
		this.this$0.showDialog(2);
		
	}
	
}
