/*
 * Callback for a stream metadata request: forwards track data with the selected track to
 * Audio291858.access$3300.
 */
package com.pelverel.lagupsssleman;

final class Audio291858$16 implements StreamMetadataTask.Callback {
	final Audio291858 this$0;
	final AudioItem val$selectedTrack;

	Audio291858$16(Audio291858 audio, AudioItem selectedTrack) {
		this.this$0 = audio;
		this.val$selectedTrack = selectedTrack;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		Audio291858.access$3300(this.this$0, this.val$selectedTrack, trackData);
	}

	@Override
	public final void onResponse(String html, int code) {
		// Codes -1 and -3 fall through to store html in lastHtml; any other code returns without
		// storing it.
		switch (code) {
			default:
				return;
			case -1:
			case -3:
		}
		this.this$0.lastHtml = html;
	}
}
