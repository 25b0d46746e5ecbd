/*
 * Always answers STREAM whatever context it is given; the context argument is never read.
 */
package com.solrorix.tilawahbelajar;

import android.content.Context;

/**
 * The user's player choices.
 */
public class PodcastPreferences {

    /** The player the screens use; this app has only the streaming one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
