package com.lanvotix.jarangoyang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist with MediaPlayer and reports its state by local broadcasts.
 */
public class AudioService extends Service {

	/**
	 * The playlist a manager last loaded or expanded, kept for a service that a play intent
	 * started without a playlist.
	 */
	private static volatile Playlist managedPlaylist;

	/** Called by the playlist managers on their worker threads. */
	static void onPlaylistLoaded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	/** Called by the playlist managers on their worker threads. */
	static void onPlaylistExpanded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}
}
