/*
 * Does the same steps as the track-info callback but with no info. It removes dialog 3, keeps the
 * item's title and URL, blanks all four info fields, marks trackInfoShown and shows dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291861$18 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio291861 audio;
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio291861.access$5300(audio);
        Audio291861.access$5500(audio);
        audio.itemTitle = item.title;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoDetails = "";
        audio.itemUrl = item.url;
        Audio291861.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

    Audio291861$18(Audio291861 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }
}
