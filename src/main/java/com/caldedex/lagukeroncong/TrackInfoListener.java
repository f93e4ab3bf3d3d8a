/*
 * Receives the outcome of TrackInfo.read for one audio file.
 */
package com.caldedex.lagukeroncong;

public interface TrackInfoListener {
	/**
	 * Called on the main thread; info is null when the file has no tags.
	 */
	void onTrackInfo(TrackInfo info);
}
