/*
 * Runnable that removes dialog 3 from the Audio291848 activity and shows a long toast saying the
 * track info could not be obtained.
 */
package com.pelverel.lagupsssleman;

import android.widget.Toast;

final class Audio291848$19 implements Runnable
{
    Audio291848$19(Audio291848 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio291848 activity;
}
