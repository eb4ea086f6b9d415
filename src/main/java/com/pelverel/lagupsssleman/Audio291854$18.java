/*
 * Opens dialog 2 for an item without track details: removes dialog 3, takes title and path from
 * the item, clears the other info fields and marks the info ready.
 */
package com.pelverel.lagupsssleman;

final class Audio291854$18
  implements Runnable
{
  final Audio291854 owner;
  final AudioItem item;

  Audio291854$18(Audio291854 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio291854.access$5300(this.owner);
    // Here access$5500 runs before the fields are filled, whereas the TrackInfo listener calls it
    // after setting infoReady.
    Audio291854.access$5500(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    Audio291854.access$5100(this.owner);
    this.owner.infoReady = true;
    this.owner.showDialog(2);
  }
}
