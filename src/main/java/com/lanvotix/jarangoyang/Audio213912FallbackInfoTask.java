/*
 * Runnable that fills the activity's track-info fields from an AudioItem alone: it removes dialog
 * 3, clears the pending task and item, and takes title and description from the item, with artist,
 * album, year and shoutcast left empty, before showing dialog 2.
 */
package com.lanvotix.jarangoyang;

final class Audio213912FallbackInfoTask implements Runnable {

	private final Audio213912 activity;
	private final AudioItem item;

	Audio213912FallbackInfoTask(Audio213912 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
