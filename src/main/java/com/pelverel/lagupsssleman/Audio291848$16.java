/*
 * Callback for one AudioItem's track data load: it passes the loaded TrackData to the Audio291848
 * activity's trackLoaded, paired with the item it was created for.
 */
package com.pelverel.lagupsssleman;

final class Audio291848$16 implements TrackDataLoader.Callback
{
    Audio291848$16(Audio291848 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackData trackData)
    {
        activity.trackLoaded(item, trackData);
    }

    @Override
    public final void onSourceChanged(String sourceString, int errorCode)
    {
        // Keep the source only for these two error codes.
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = sourceString;
    }

    final Audio291848 activity;
    final AudioItem item;
}
