/*
 * Callback for a StreamMetadataTask, tied to one activity and one item: a success passes the track
 * data to showTrackInfo for that item, and an error keeps the response text in lastBadHtml only
 * for status codes -3 and -1.
 */
package com.pelverel.lagupsssleman;

final class Audio291851$16
        implements com.pelverel.lagupsssleman.StreamMetadataTask.Callback {
    final Audio291851 this$0;
    final AudioItem val$item;

    @Override
    public final void onSuccess(TrackData trackData) {
        this.this$0.showTrackInfo(this.val$item, trackData);
        return;
    }

    @Override
    public final void onError(String responseString, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = responseString;
                break;
            default:
                // Other codes are ignored
                break;
        }
        return;
    }

    Audio291851$16(Audio291851 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
        return;
    }
}
