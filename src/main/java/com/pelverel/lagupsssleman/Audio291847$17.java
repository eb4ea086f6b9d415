/*
 * Receives looked-up track info for one item and opens the track info dialog: it removes the
 * metadata progress dialog, fills the activity's trackInfo fields from the item and the lookup,
 * rebuilds the layout and shows the dialog.
 */
package com.pelverel.lagupsssleman;

final class Audio291847$17 implements TrackInfoCallback {
    final Audio291847 this$0;
    final AudioItem val$item;

    Audio291847$17(Audio291847 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(Audio291847.DIALOG_METADATA_PROGRESS);
        this.this$0.releaseTrackInfoLayout();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result sets artist, album and year to empty strings, so no values from an earlier
        // item remain.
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
        this.this$0.destroyTrackInfoLayout();
        this.this$0.trackInfoShowing = true;
        // Runs only after every field is set and trackInfoShowing is true.
        this.this$0.loadTrackInfoLayout();
        this.this$0.showDialog(Audio291847.DIALOG_TRACK_INFO);
    }
}
