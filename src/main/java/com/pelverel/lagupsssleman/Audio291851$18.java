/*
 * Runnable that opens the track-info dialog for one item without looked-up data: artist, album,
 * year and shoutcast stay empty, and only title and description come from the item.
 */
package com.pelverel.lagupsssleman;

final class Audio291851$18
        implements Runnable {
    final Audio291851 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio291851.clearTrackInfo(this.this$0);
        // The dialog is refreshed right after clearing, before the new title and description are
        // set, and is not refreshed again before showDialog(2).
        Audio291851.refreshTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio291851.prepareTrackInfoFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        return;
    }

    Audio291851$18(Audio291851 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
        return;
    }
}
