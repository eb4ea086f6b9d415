/*
 * Fills the activity's track-info fields when a TrackInfoTask reports back. It removes dialog 3
 * and clears the old values. Title and description then come from the captured item, and artist,
 * album and year come from the result. The fields are prepared and the dialog refreshed before
 * dialog 2 is shown.
 */
package com.pelverel.lagupsssleman;

final class Audio291851$17
        implements com.pelverel.lagupsssleman.TrackInfoTask.TrackInfoCallback {
    final Audio291851 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio291851.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio291851.prepareTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio291851.refreshTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        return;
    }

    Audio291851$17(Audio291851 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
        return;
    }
}
