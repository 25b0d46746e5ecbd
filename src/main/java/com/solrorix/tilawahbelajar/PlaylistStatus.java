/*
 * Covers three stages, loading, expanding and saving, each with a running value and its outcomes,
 * plus UNKNOWN.
 */
package com.solrorix.tilawahbelajar;

/**
 * Where a playlist manager is with its playlist. The managers store the name of the last status
 * in their preferences, so the constant names must stay as they are.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
