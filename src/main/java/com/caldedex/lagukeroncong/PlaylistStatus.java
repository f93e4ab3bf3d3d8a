/*
 * Loading, expanding and saving each have one value while running and others for how they ended.
 */
package com.caldedex.lagukeroncong;

/**
 * The state of the playlist manager's last operation, as stored in its shared preferences.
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
