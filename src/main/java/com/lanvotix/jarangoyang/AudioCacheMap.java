/*
 * Keeps one CacheItem per URI and stores them as a flat binary index. The index is a count, then
 * for each item its key, status name, flag, file name and progress, and readFrom reads them in
 * that same order. Setters create a missing item through obtain, while getters fall back to
 * CacheItem.empty() and never add one. Status changes are reported to statusListener while the
 * map's lock is held.
 */
package com.lanvotix.jarangoyang;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache index file, keyed by a track's URI. The files they name are in the
 * cache folder; the index itself is read from and written to the app's files folder. Its methods
 * are synchronized: the loader, saver and updater use a map on their worker threads.
 */
public class AudioCacheMap {

	public interface CacheDeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/** The map of no cache file. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Null means status changes are not reported; when set, it is called inside the map's lock.
	 */
	AudioCacheApi.StatusListener statusListener;
	CacheDeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The item for the key, added with status NONE when there is none yet. */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	/** Takes over the other map's items; where both hold a key, the other map's item wins. */
	synchronized void mergeFrom(AudioCacheMap other) {
		// Holds the other map's lock so its items cannot change during the copy; afterwards both
		// maps refer to the same CacheItem objects.
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	/** A status that differs from the item's current one is passed on to the status listener. */
	synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
		CacheItem item = obtain(key);
		// Setting the status an item already has changes nothing and reports nothing.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	synchronized CacheItem.CacheItemStatus getStatus(String key) {
		return getItem(key).status;
	}

	synchronized void setCached(String key, boolean cached) {
		obtain(key).flagged = cached;
	}

	synchronized boolean isCached(String key) {
		return getItem(key).flagged;
	}

	/** The path of the item's file in the cache folder, or "" when the item names no file. */
	synchronized String getPath(String key) {
		String fileName = getItem(key).fileName;
		// File name "abc_song.mp3" gives the cache folder path plus "/abc_song.mp3"; a missing
		// item takes its file name from CacheItem.empty().
		return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
	}

	/** The audio folder in the app's cache folder on external storage. */
	String getCacheDirectory() {
		// Built from the external storage root on each call.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.lanvotix.jarangoyang/cache/audio").getPath();
	}

	/** A file name of its own for each URI: the hash of the URI and its last path segment. */
	String makeFileName(String key) {
		// A key whose last path segment is "My Song.mp3" gives the hex of its hashCode plus
		// "_My_Song.mp3". A key with no path segment gives the hex alone.
		String name = Uri.parse(key).getLastPathSegment();
		// Every character other than letters, digits, underscore, dot and hyphen becomes an
		// underscore.
		return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
	}

	synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	/** The item for the key, or CacheItem.empty() when the map holds none. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	/** Adds the items of the index file in the app's files folder; FileNotFoundException if absent. */
	synchronized void readFrom(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			// The leading count says how many records follow; zero or a negative count reads none.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = obtain(in.readUTF());
				// The stored name must match an enum constant exactly, as written by writeTo.
				item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
				item.flagged = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
			}
		} finally {
			in.close();
		}
	}

	/** Writes the items to the index file in the app's files folder. */
	synchronized void writeTo(Context context, String fileName) throws IOException {
		// MODE_PRIVATE replaces any earlier index file with this one.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			// The count is written first so that readFrom knows how many records to read.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.flagged);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}
}
