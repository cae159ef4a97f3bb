/*
 * Declares the calls only, so downloading, storing and notifying are the implementing service's
 * work. The setters of progress and status, and StatusListener, use a key, while the other methods
 * take a track's fromUri.
 */
package com.lanvotix.jarangoyang;

import android.app.PendingIntent;

/**
 * What the audio cache service offers a bound screen: the items of its current cache file (keyed
 * by a track's URI), downloads into the cache folder and deletions of cached files.
 */
public interface AudioCacheApi {

	/** Told of each status change of an item of the current cache. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}

	void setItemProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.CacheItemStatus status);

	void setItemFlag(String fromUri, boolean cached);

	boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void loadCache(String fileName);

	void setCurrentFile(String fileName);

	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteItem(String fromUri);

	CacheItem getItem(String fromUri);

	boolean containsItem(String fromUri);

	boolean isItemCached(String fromUri);

	String getItemPath(String fromUri);
}
