/*
 * Runnable that fills an Audio213913 activity's track fields from an AudioItem alone: it removes
 * the GETTING_TRACK_INFO dialog, clears the pending task and item, sets title and description from
 * the item, leaves artist, album, year and shoutcast empty, and shows TRACK_INFO.
 */
package com.lanvotix.jarangoyang;

final class Audio213913FallbackInfoTask implements Runnable {

	private final Audio213913 activity;
	private final AudioItem item;

	Audio213913FallbackInfoTask(Audio213913 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio213913.Dlg.GETTING_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio213913.Dlg.TRACK_INFO);
	}

}
