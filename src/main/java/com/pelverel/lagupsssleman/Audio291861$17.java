/*
 * Handles arriving track info for one AudioItem. It removes dialog 3, copies the item's title and
 * URL and the info's title, artist and album into the owner's fields, then marks trackInfoShown
 * and shows dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291861$17 implements TrackInfoCallback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio291861 audio;
    
    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        audio.removeDialog(3);
        Audio291861.access$5300(audio);
        audio.itemTitle = item.title;
        String title;
        String artist;
        String album;
        // A null info gives empty title, artist and album, so dialog 2 is still shown.
        if (info != null) {
            title = info.title;
            artist = info.artist;
            album = info.album;
        } else {
            album = ""; 
            artist = ""; 
            title = "";
        }
        audio.infoTitle = title;
        audio.infoArtist = artist;
        audio.infoAlbum = album;
        audio.infoDetails = "";
        audio.itemUrl = item.url;
        Audio291861.access$5100(audio);
        audio.trackInfoShown = true;
        Audio291861.access$5500(audio);
        audio.showDialog(2);
    }

    Audio291861$17(Audio291861 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }
}
