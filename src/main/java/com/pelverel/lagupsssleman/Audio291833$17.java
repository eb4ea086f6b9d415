/*
 * Track info callback for one AudioItem: it closes dialog 3, fills the activity's trackInfo fields
 * from the item and the result, and then shows dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291833$17 implements TrackInfoCallback {
    final Audio291833 audio;
    final AudioItem item;

    Audio291833$17(final Audio291833 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio291833.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank, so dialog 2 still opens with the
        // item's title and description.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // access$5500 is called here after the fields are filled, unlike Audio291833$18, which
        // calls it before.
        Audio291833.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio291833.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
