/*
 * Receives the result of a StreamMetadataTask for one AudioItem: track data goes on to Audio291833
 * through access$3300, and some errors store the returned HTML on the activity.
 */
package com.pelverel.lagupsssleman;

final class Audio291833$16 implements StreamMetadataTask.Callback {
    final Audio291833 audio;
    final AudioItem item;

    Audio291833$16(final Audio291833 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackData trackData) {
        Audio291833.access$3300(this.audio, this.item, trackData);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -1 and -3 store lastBadHtml; every other code is ignored and leaves the
        // previous value.
        switch (code) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.audio.lastBadHtml = lastBadHtml;
            }
        }
    }
}
