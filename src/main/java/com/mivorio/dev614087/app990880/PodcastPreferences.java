/*
 * Reads the default player kind from the default shared preferences, with STREAM when nothing is
 * stored.
 */
package com.mivorio.dev614087.app990880;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback preferences kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DEFAULT_PLAY_MODE, PlayerType.STREAM.name()));
    }
}
