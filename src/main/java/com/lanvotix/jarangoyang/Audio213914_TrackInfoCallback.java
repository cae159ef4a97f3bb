package com.lanvotix.jarangoyang;

/**
 * Callback class for fetching track info. Updates the activity's fields and displays
 * the track info dialog.
 */
final class Audio213914_TrackInfoCallback implements TrackInfoCallback {

	final Audio213914 activity;
	final AudioItem item;
	
	Audio213914_TrackInfoCallback(Audio213914 activity, AudioItem item){
		
		this.activity = activity;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		activity.removeDialog(Audio213914.DIALOG_GETTING_TRACK_INFO);
		
		activity.infoLoader = null;
		activity.pendingTrackInfoItem = null;

		activity.trackTitle = item.title;
		
		// Without info, the fields are set to empty strings so no artist, album or year from a
		// previous track stays visible.
		if (trackInfo != null){
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}else{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		
		activity.showingTrackInfo = true;
		
		activity.trackInfoScrollY = 0;
		
		// Dialog 2 shows the track info.
		activity.showDialog(Audio213914.DIALOG_TRACK_INFO);
	}
}
