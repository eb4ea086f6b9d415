/*
 * Runnable that shows the track-info dialog for one AudioItem using only its title and
 * description. It closes dialog 3, fills the activity's fields and then opens dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291859$18 implements Runnable {

	final Audio291859 this$0;
	final AudioItem val$item;

	 Audio291859$18(
			final Audio291859 activity, 
			final AudioItem item) {
		super();
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		
		this.this$0.removeDialog(3);
		
		this.this$0.showTrackInfoLeaveApp();
		
		this.this$0.resetTrackInfoLeaveApp();
		
		// Artist, album, year and shoutcast fields are blanked so the dialog shows nothing left
		// over from an earlier track.
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoView();
		this.this$0.showingTrackInfo = true;
		
		this.this$0.showDialog(2);
		
	}
	
}
