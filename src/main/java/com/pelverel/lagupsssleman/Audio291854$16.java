package com.pelverel.lagupsssleman;

/**
 * Bound to one item. Loaded track info is handed to the owner together with that item.
 */
final class Audio291854$16
  implements OptionsListener.Callback
{
  final Audio291854 owner;
  final AudioItem item;

  Audio291854$16(Audio291854 paramAudio291854, AudioItem paramAudioItem)
  {
    this.owner = paramAudio291854;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo)
  {
    Audio291854.access$3300(this.owner, this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -1 and -3 are recorded.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    // A later recorded error overwrites the earlier one.
    this.owner.lastError = paramString;
  }
}
