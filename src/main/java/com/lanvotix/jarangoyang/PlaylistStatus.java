/*
 * Lists the states of loading, expanding and saving a playlist, each step as a running state
 * followed by its outcomes, with UNKNOWN before any of them.
 */
package com.lanvotix.jarangoyang;

/**
 * What a playlist manager last did with its playlist. The names are stored in preferences and
 * broadcasts and parsed back with valueOf, so they must not change.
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
