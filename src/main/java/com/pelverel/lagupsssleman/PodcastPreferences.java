package com.pelverel.lagupsssleman;

import android.content.Context;

/** Player preferences; the app has no setting for them, so the player type is always STREAM. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
