/*
 * Shows the track info dialog for one item without lookup data: title and description come from
 * the item and the other fields are cleared. Unlike the track info callback, it loads the layout
 * before setting the fields and destroys it afterwards.
 */
package com.pelverel.lagupsssleman;

final class Audio291847$18 implements Runnable {
    final Audio291847 this$0;
    final AudioItem val$item;

    Audio291847$18(Audio291847 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(Audio291847.DIALOG_METADATA_PROGRESS);
        this.this$0.releaseTrackInfoLayout();
        this.this$0.loadTrackInfoLayout();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.destroyTrackInfoLayout();
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(Audio291847.DIALOG_TRACK_INFO);
    }
}
