/*
 * Opens a MediaMetadataRetriever on the source passed to execute, reads the title, artist, album
 * and year tags into a TrackInfo and hands that TrackInfo, or null on failure, to the callback in
 * onPostExecute.
 */
package com.lanvotix.jarangoyang;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track that is not a live stream, executed
 * with its path (or, for a downloadable track, its web address), and hands them to its callback.
 */
public class FileTrackInfoTask extends TrackInfoTask<TrackInfo> {

	private final TrackInfoCallback callback;

	public FileTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// params[0] must be a String; anything else throws ClassCastException, which the
			// RuntimeException handler turns into a null result.
			setDataSource(retriever, params[0]);
			return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			// Missing, unreadable or not media: there is no info to give.
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Runs in finally, so the retriever is released after a success and after a
				// failure alike.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** A web address is read over the network, anything else as a path. */
	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		String uri = (String)source;
		if (uri.startsWith("http://") || uri.startsWith("https://"))
			retriever.setDataSource(uri, new HashMap<String, String>());
		else
			retriever.setDataSource(uri);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A tag the file lacks becomes an empty string, so the TrackInfo built here never holds a
		// null tag.
		return value != null ? value : "";
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
