/*
 * Runnable that shows the track-info dialog for one AudioItem with no fetched data: it closes
 * dialog 3, fills the activity's fields with the item's title and description and empty strings,
 * saves playback state and opens dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291836$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Same as the track-info callback with no data, except startRefreshAnimation runs
        // before the fields are filled here.
        activity.removeDialog(3);
        activity.showTimeAndStopBlink();
        activity.startRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.savePlaybackState();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio291836 activity;
    final AudioItem item;

    Audio291836$18(Audio291836 audio, AudioItem audioItem)
    {
        super();
        activity = audio;
        item = audioItem;
    }
}
