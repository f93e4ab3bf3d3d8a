/*
 * The player screen reaches the bound cache service only through these calls; every call except
 * setCurrentFile takes a song's URL as its key.
 */
package com.caldedex.lagukeroncong;

import android.app.PendingIntent;

/**
 * What the player screen asks of the bound AudioCacheService.
 */
public interface CacheController {
	void setCurrentFile(String fileName);

	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean hasFile(String url);

	String getFilePath(String url);

	String getTempPath(String url);

	CacheItem getCacheItem(String url);
}
