/*
 * When track info arrives, fills the owner's info fields from the item and the TrackInfo, then
 * shows dialog 2 after removing dialog 3.
 */
package com.pelverel.lagupsssleman;

final class Audio291854$17
  implements InfoDialogListener
{
  final Audio291854 owner;
  final AudioItem item;

  Audio291854$17(Audio291854 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio291854.access$5300(this.owner);
    this.owner.infoTitle = this.item.title;
    // A null trackInfo still leads to the dialog; artist, album and genre are set to empty strings
    // so no values remain from an earlier item.
    if (trackInfo != null) {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    } else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    // The comment is cleared in both cases, and title and path always come from the item.
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    Audio291854.access$5100(this.owner);
    // infoReady is set only after every info field is written, and dialog 2 is shown last.
    this.owner.infoReady = true;
    Audio291854.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
