/*
 * Failure path: removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291854$19
  implements Runnable
{
  final Audio291854 owner;

  Audio291854$19(Audio291854 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
