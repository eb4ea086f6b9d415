/*
 * When track info arrives, removes dialog 3, fills the track info fields of Audio291858 for the
 * selected track and shows dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291858$17 implements TrackInfoCallback {
	final Audio291858 this$0;
	final AudioItem val$selectedTrack;

	Audio291858$17(Audio291858 audio, AudioItem selectedTrack) {
		this.this$0 = audio;
		this.val$selectedTrack = selectedTrack;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio291858.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$selectedTrack.title;
		// Artist, album and year come from the track info; the description always comes from the
		// selected track, and the shoutcast field is always blanked.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
			this.this$0.trackInfoShoutcast = "";
			this.this$0.trackInfoDescription = this.val$selectedTrack.description;
			Audio291858.access$5100(this.this$0);
			this.this$0.showingTrackInfo = true;
			Audio291858.access$5500(this.this$0);
			this.this$0.showDialog(2);
			return;
		}
		// A null result still opens dialog 2, with artist, album and year left blank.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$selectedTrack.description;
		Audio291858.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio291858.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
