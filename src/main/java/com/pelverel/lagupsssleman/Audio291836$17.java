/*
 * Callback that, when track info arrives, fills the activity's track-info fields from the
 * AudioItem and the TrackInfo, saves playback state and opens dialog 2.
 */
package com.pelverel.lagupsssleman;

final class TrackInfoTaskCallback implements TrackInfoCallback
{
    final Audio291836 activity;
    final AudioItem item;

    TrackInfoTaskCallback(Audio291836 audio, AudioItem audioItem)
    {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 opens. The fields are filled before savePlaybackState() and
        // showDialog(2) run.
        activity.removeDialog(3);
        activity.showTimeAndStopBlink();
        activity.trackInfoTitle = item.title;
        // A null trackInfo is allowed: artist, album and year are set to empty strings, so values
        // from an earlier item are overwritten.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.savePlaybackState();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
