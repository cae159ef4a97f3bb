/*
 * A mutable record kept for each track key. Its status enum covers both download steps and
 * playback states, and whoever holds the item changes its fields in place.
 */
package com.lanvotix.jarangoyang;

/**
 * The cache entry of one track: its download or play status, whether its file is kept in the
 * cache folder (flagged), the name of that file there, and the progress the screens reset.
 */
public class CacheItem {

	/**
	 * NONE is the status of a new item. The service sets READY when a download request finds the
	 * file already cached and when the cached file is deleted; PLAYING to STOPPED are set by the
	 * screens from the player's state.
	 */
	public enum CacheItemStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheItemStatus status = CacheItemStatus.NONE;
	public boolean flagged;
	public String fileName = "";
	public int progress;

	/** A new item for a key that the cache does not hold. */
	public static CacheItem empty() {
		// A new object on each call, unlike AudioItem.empty, so changing it never affects another
		// item.
		return new CacheItem();
	}
}
