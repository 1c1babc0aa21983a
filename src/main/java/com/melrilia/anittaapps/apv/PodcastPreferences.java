package com.melrilia.anittaapps.apv;

import android.content.Context;

/**
 * The audio settings of the app.
 */
public class PodcastPreferences {
    /**
     * The player implementation to use; the streaming MediaPlayer is the only one there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
