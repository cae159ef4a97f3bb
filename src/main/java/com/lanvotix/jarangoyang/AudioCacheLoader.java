/*
 * Runs on the IntentService worker thread, one request at a time. A new map without a delete
 * listener is filled first, so a failed read never replaces a registered map. The reply is a local
 * broadcast whose action ends in the result word and carries every extra of the request.
 */
package com.lanvotix.jarangoyang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from the app's files folder into a new map and registers it
 * with AudioCacheService.registerCache under that name, then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			map.readFrom(this, fileName);
			// Registered only once it is read: a merge may have replaced the map registered
			// under this name while the file was read
			AudioCacheService.registerCache(fileName, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all request extras, so the receiver learns which file and which request this
		// answer belongs to.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
