package com.Soldeno.LaguLetto;

/**
 * The status of a playlist manager: what it is doing, or how its last load, expansion or save
 * ended. The managers keep its name in their shared preferences and send it in broadcasts.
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
