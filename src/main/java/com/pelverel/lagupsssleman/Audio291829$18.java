/*
 * Finishes the track info flow when there is no info. Title and details come from the item, the
 * other fields are cleared, and dialog 2 is shown after the view refresh.
 */
package com.pelverel.lagupsssleman;

final class Audio291829$18 implements Runnable {
   final Audio291829 owner;
   final AudioItem audioItem;

   Audio291829$18(Audio291829 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.dismissLoading();
      // Here the stream is reset before the fields change. The TrackInfoCallback resets it only
      // after refreshTrackView.
      this.owner.resetStream();
      this.owner.infoTitle = this.audioItem.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoComment = "";
      this.owner.infoDetails = this.audioItem.details;
      this.owner.refreshTrackView();
      this.owner.trackInfoReady = true;
      this.owner.showDialog(2);
   }
}
