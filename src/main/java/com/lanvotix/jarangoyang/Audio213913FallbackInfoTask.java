package com.lanvotix.jarangoyang;

/**
 * Fills only the title and description from the item; artist, album, year and shoutcast are always
 * blank.
 */
final class Audio213913FallbackInfoTask implements Runnable {

	private final Audio213913 activity;
	private final AudioItem item;

	Audio213913FallbackInfoTask(Audio213913 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Audio213913.resetTrackInfo(activity);
		Audio213913.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Called once every field is set, which is after prepareTrackInfoDialog here.
		Audio213913.refreshTrackInfoText(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
