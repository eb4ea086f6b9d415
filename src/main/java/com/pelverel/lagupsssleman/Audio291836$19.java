/*
 * Runnable that closes dialog 3 on the given activity and then shows a long toast saying track
 * info could not be fetched.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291836$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio291836 activity;

    Audio291836$19(Audio291836 audio)
    {
        super();
        activity = audio;
    }
}
