/*
 * Handles the track info result for one audio item. It closes dialog 3 and the loading indicator,
 * fills the owner's info fields, refreshes the track view, resets the stream, and finally shows
 * dialog 2.
 */
package com.pelverel.lagupsssleman;

final class Audio291829$17 implements TrackInfoCallback {
   final Audio291829 owner;
   final AudioItem audioItem;

   Audio291829$17(Audio291829 audio, AudioItem item) {
      this.owner = audio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.dismissLoading();
      this.owner.infoTitle = this.audioItem.title;
      // A null info still completes the flow, with artist, album and year set to empty strings.
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoYear = info.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      // The comment is always cleared, and details come from the item rather than from info.
      this.owner.infoComment = "";
      this.owner.infoDetails = this.audioItem.details;
      this.owner.refreshTrackView();
      this.owner.trackInfoReady = true;
      this.owner.resetStream();
      this.owner.showDialog(2);
   }
}
