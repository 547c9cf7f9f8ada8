/*
 * Names the loading, expanding and saving steps of a playlist manager, each with its in-progress,
 * done, error and, for most, cancelled state.
 */
package com.mivorio.dev856641.app980248;

/**
 * Status of a playlist manager's last step. The managers store it by name() and read it back with
 * valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
