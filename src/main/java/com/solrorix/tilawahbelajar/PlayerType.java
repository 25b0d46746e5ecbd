/*
 * A single-value enum naming STREAM, the one player kind the screens use.
 */
package com.solrorix.tilawahbelajar;

/**
 * The kind of player the screens hand audio to. Tracks are played as they arrive, from the app,
 * the network or the download cache.
 */
public enum PlayerType {
    STREAM
}
