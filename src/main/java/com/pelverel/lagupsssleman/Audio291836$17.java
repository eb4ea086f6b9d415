package com.pelverel.lagupsssleman;

final class Audio291836$17 implements TrackInfoCallback
{
    final Audio291836 activity;
    final AudioItem item;

    Audio291836$17(Audio291836 audio, AudioItem audioItem)
    {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 opens. The fields are filled before access$5100 and
        // showDialog(2) run.
        activity.removeDialog(3);
        Audio291836.access$5300(activity);
        activity.trackInfoTitle = item.title;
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
        // This path always leaves the shoutcast field empty.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio291836.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio291836.access$5500(activity);
        activity.showDialog(2);
    }
}
