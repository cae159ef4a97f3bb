/*
 * Runs on IntentService's worker thread after the same foreground start as AudioCacheSaver. It
 * takes the map AudioCacheService registered for AUDIO_CACHE_FILENAME, or else builds one from the
 * index file, then updates the KEY item and writes the map back. Because the broadcast copies the
 * request's extras, a receiver gets the download's own key, path and autoplay data back.
 */
package com.lanvotix.jarangoyang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file other than AudioCacheService's current one
 * (SET_DOWNLOADED): in that file's map, the registered one or else the one in the file, the item
 * KEY becomes cached and DOWNLOADED with the file at PATH, and the index file is written. Then it
 * broadcasts SAVED, or ERROR, with every extra of the request (KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lanvotix.jarangoyang.extra.KEY");
		// Starts as SAVED; any IOException from reading or writing the index turns it into ERROR.
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null) {
				// Without a registered map, the index file is read only if it exists, so the first
				// download recorded for that file skips the read and writes a new index.
				map = new AudioCacheMap(null);
				if (getFileStreamPath(fileName).exists()) {
					map.readFrom(this, fileName);
				}
			}
			// Only the file's own name is kept, e.g. a PATH ending in /cache/track.mp3 stores
			// track.mp3.
			map.setFileName(key, new File(intent.getStringExtra("com.lanvotix.jarangoyang.extra.PATH")).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			map.writeTo(this, fileName);
		} catch (IOException e) {
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.lanvotix.jarangoyang.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
