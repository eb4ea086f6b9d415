/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, after
 * closing dialog 3.
 */
package com.pelverel.lagupsssleman;

final class Audio291833$18 implements Runnable {
    final Audio291833 audio;
    final AudioItem item;

    Audio291833$18(final Audio291833 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio291833.access$5300(this.audio);
        Audio291833.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values left from an earlier track are
        // not shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio291833.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
