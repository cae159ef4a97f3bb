/*
 * Callback that takes fetched TrackInfo for one AudioItem and fills an Audio213913 activity's
 * track fields, with title and description from the item and artist, album and year from the
 * result. It removes the GETTING_TRACK_INFO dialog and clears the pending task and item first, and
 * last shows the TRACK_INFO dialog with its scroll position reset to 0.
 */
package com.lanvotix.jarangoyang;

final class Audio213913TrackInfoListener implements TrackInfoCallback {

	private final Audio213913 activity;
	private final AudioItem item;

	Audio213913TrackInfoListener(Audio213913 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * The progress dialog is removed first, then the fields are reset and refilled before the text is
	 * refreshed.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio213913.Dlg.GETTING_TRACK_INFO); 
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null, so the
		// dialog never receives null for them.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum  = trackInfo.album;
			activity.trackYear   = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum  = "";
			activity.trackYear   = "";
		} 
		activity.trackShoutcast    = "";
		activity.trackDescription  = item.description;
		
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio213913.Dlg.TRACK_INFO);
	}

}
