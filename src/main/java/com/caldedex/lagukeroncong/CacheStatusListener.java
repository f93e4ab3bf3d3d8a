/*
 * Told of a cache state change for the song at the given URL.
 */
package com.caldedex.lagukeroncong;

import com.caldedex.lagukeroncong.CacheItem.CacheState;

public interface CacheStatusListener {
	void onStatusChanged(String url, CacheState status);
}
