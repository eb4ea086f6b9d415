/*
 * Runnable that removes dialog 3 and shows dialog 2 for the selected track, filling only its title
 * and description and leaving every other track info field blank.
 */
package com.pelverel.lagupsssleman;

final class Audio291858$18 implements Runnable {
	final Audio291858 this$0;
	final AudioItem val$selectedTrack;

	Audio291858$18(Audio291858 audio, AudioItem selectedTrack) {
		this.this$0 = audio;
		this.val$selectedTrack = selectedTrack;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio291858.access$5300(this.this$0);
		// Called here before the fields are filled, rather than after access$5100.
		Audio291858.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$selectedTrack.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$selectedTrack.description;
		Audio291858.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
