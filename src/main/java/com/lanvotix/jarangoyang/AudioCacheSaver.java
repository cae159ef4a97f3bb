/*
 * An IntentService that saves one cache index on its worker thread and reports the outcome by
 * local broadcast. onStartCommand puts the service in the foreground before the base class queues
 * the intent. onHandleIntent then looks the map up by the FILENAME extra, writes it and sends a
 * broadcast whose action name ends in the outcome. The broadcast carries the same file name, so
 * receivers can tell which save finished.
 */
package com.lanvotix.jarangoyang;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that index file in the app's
 * files folder, then broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		// The name labels the worker thread that IntentService runs onHandleIntent on.
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a cache service started with startForegroundService, which must call
	 * startForeground at once. The channel is the one AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called before the base class queues the intent, so the foreground start happens on
		// delivery and not when the worker reaches it.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		// Starts as ERROR and changes only after writeTo returns, so a missing map and a failed
		// write both report ERROR.
		String result = "ERROR";
		try {
			if (map != null) {
				map.writeTo(this, fileName);
				result = "SAVED";
			}
		} catch (IOException e) {
			// Reported as ERROR
		}

		// The FILENAME extra lets a receiver tell which index file this result is for.
		Intent broadcast = new Intent("com.lanvotix.jarangoyang.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lanvotix.jarangoyang.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
