package com.lanvotix.jarangoyang;

/**
 * Receives what a tag task read, on the main thread.
 */
public interface TrackInfoCallback {

	/** The file's tags, or null when it could not be read as media. */
	void onTrackInfo(TrackInfo info);
}
