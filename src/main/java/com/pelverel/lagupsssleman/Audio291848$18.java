/*
 * Runnable that shows the track info dialog for one AudioItem using only the item's title and
 * description, with the artist, album, year and shoutcast fields left empty.
 */
package com.pelverel.lagupsssleman;

final class Audio291848$18 implements Runnable
{
    Audio291848$18(Audio291848 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.unregisterTrackPlayProgressListener();
        activity.regsiterShoutcastInfoBroadcastReceiver();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.scaleTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio291848 activity;
    final AudioItem item;
}
