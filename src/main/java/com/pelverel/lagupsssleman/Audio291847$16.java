/*
 * Callback for stream metadata on one audio item: track data goes with the item to the activity's
 * showTrackInfo, and a response with code -3 or -1 stores its HTML in lastHtml, while other codes
 * are ignored.
 */
package com.pelverel.lagupsssleman;

final class Audio291847$16 implements StreamMetadataTask.Callback {
    final Audio291847 this$0;
    final AudioItem val$item;

    Audio291847$16(Audio291847 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        this.this$0.showTrackInfo(this.val$item, trackData);
    }

    @Override
    public final void onResponse(String html, int code) {
        if (code == -3) {
            this.this$0.lastHtml = html;
            return;
        }
        if (code == -1) {
            this.this$0.lastHtml = html;
            return;
        }
    }
}
