/*
 * Failure path that closes dialog 3 and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291829$19 implements Runnable {
   final Audio291829 owner;

   Audio291829$19(Audio291829 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed before the message appears.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
