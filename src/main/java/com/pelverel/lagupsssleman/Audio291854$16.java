/*
 * Callback tied to an Audio291854 owner and an AudioItem: a loaded TrackInfo2 goes to the owner
 * together with the item, while errors only update the owner's lastError.
 */
package com.pelverel.lagupsssleman;

final class Audio291854$16
  implements OptionsListener.Callback
{
  final Audio291854 owner;
  final AudioItem item;

  Audio291854$16(Audio291854 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    Audio291854.access$3300(this.owner, this.item, trackInfo);
  }

  @Override
  public final void onError(String error, int code)
  {
    // Only error codes -1 and -3 are recorded.
    if ((code != -3) && (code != -1)) {
      // Any other code returns early, so lastError keeps its earlier value.
      return;
    }
    this.owner.lastError = error;
  }
}
