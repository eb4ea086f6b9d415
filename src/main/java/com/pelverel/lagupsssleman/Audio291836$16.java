/*
 * Callback holding an Audio291836 activity and an AudioItem; it stores the result text in the
 * activity's lastHtml for result codes -3 and -1 and passes track data on to showTrackInfo.
 */
package com.pelverel.lagupsssleman;

final class StreamInfoCallback implements StreamMetadataTask.Callback
{
    final Audio291836 activity;
    final AudioItem item;

    StreamInfoCallback(Audio291836 audio, AudioItem audioItem)
    {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String result, int resultCode)
    {
        if (resultCode == -3 || resultCode == -1)
            activity.lastHtml = result;
    }

    @Override
    public final void onTrackData(TrackData trackData)
    {
        activity.showTrackInfo(item, trackData);
    }
}
