/*
 * Leaves the owner in the same state as a null track-info result: title, artist, album and comment
 * are cleared, the item's name and URL are recorded, and dialog 2 is shown.
 */
package com.pelverel.lagupsssleman;

/**
 * Shows the track dialog for an audio item without track info.
 */
final class Audio291855$18 implements Runnable {

    Audio291855$18(Audio291855 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideProgress();
        // Player state is refreshed here before trackInfoLoaded is set. The track-info callback
        // does this the other way round.
        outer.updatePlayerState();
        outer.itemName = item.name;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.itemUrl = item.url;
        outer.updateTrackViews();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    final Audio291855 outer;
    final AudioItem item;
}
