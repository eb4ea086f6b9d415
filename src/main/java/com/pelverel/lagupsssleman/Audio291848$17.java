/*
 * Receives track information for one AudioItem and shows the activity's track info dialog, taking
 * the title and description from the item and the artist, album and year from the result.
 */
package com.pelverel.lagupsssleman;

final class Audio291848$17 implements TrackInfoCallback
{
    Audio291848$17(Audio291848 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoReceived(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.unregisterTrackPlayProgressListener();
        activity.trackInfoTitle = item.title;
        // A null result blanks these three fields, so values from an earlier track do not remain.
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
        activity.scaleTrackInfo();
        activity.showingTrackInfo = true;
        activity.regsiterShoutcastInfoBroadcastReceiver();
        activity.showDialog(2);
    }

    final Audio291848 activity;
    final AudioItem item;
}
