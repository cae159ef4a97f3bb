/*
 * Callback that receives fetched TrackInfo for one AudioItem and fills the activity's track-info
 * fields from it. It removes dialog 3 and clears the pending task and item, takes title and
 * description from the item, resets the scroll position to 0, and shows dialog 2.
 */
package com.lanvotix.jarangoyang;

final class Audio213912TrackInfoListener implements TrackInfoCallback {

	private final Audio213912 activity;
	private final AudioItem item;

	Audio213912TrackInfoListener(Audio213912 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3); 
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum  = trackInfo.album;
			activity.trackInfoYear   = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum  = "";
			activity.trackInfoYear   = "";
		} 
		activity.trackInfoShoutcast    = "";
		activity.trackInfoDescription  = item.description;
		
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}

}
