/*
 * Fills the owner's track fields from the lookup result for one item, using empty strings when the
 * result is null. It then refreshes the views and player state and shows dialog 2 after removing
 * dialog 3.
 */
package com.pelverel.lagupsssleman;

/**
 * Callback for the track info lookup of an audio item; shows the track dialog.
 */
final class Audio291855$17 implements TrackInfoCallback {

    Audio291855$17(Audio291855 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.hideProgress();
        outer.itemName = item.name;
        if (trackInfo == null)
        {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        } else
        {
            outer.trackTitle = trackInfo.title;
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
        }
        // The comment field is reset to empty in both branches, whatever the track info holds.
        outer.trackComment = "";
        outer.itemUrl = item.url;
        outer.updateTrackViews();
        outer.trackInfoLoaded = true;
        outer.updatePlayerState();
        outer.showDialog(2);
    }

    final Audio291855 outer;
    final AudioItem item;
}
