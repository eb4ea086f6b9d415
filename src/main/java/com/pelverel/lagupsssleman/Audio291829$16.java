/*
 * Callback for one item's stream metadata request. On success it hands the track data to the
 * owner. On error it records only some messages.
 */
package com.pelverel.lagupsssleman;

final class Audio291829$16 implements StreamMetadataTask.Callback {
   final Audio291829 owner;
   final AudioItem audioItem;

   Audio291829$16(Audio291829 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void onSuccess(TrackData data) {
      this.owner.applyTrackData(this.audioItem, data);
   }

   @Override
   public final void onError(String message, int result) {
      // Only these two result codes store the message. Other codes are ignored.
      if(result == -3 || result == -1) {
         this.owner.errorMessage = message;
      }

   }
}
