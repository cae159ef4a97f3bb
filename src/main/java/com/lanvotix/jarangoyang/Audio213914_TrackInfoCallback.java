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
		
		activity.removeDialog(3);
		
		activity.clearPendingTrackInfo();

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
		
		// Views are updated only after every field is set, so they never show a mix of old and new
		// values.
		activity.updateTrackInfoViews();
		
		activity.showingTrackInfo = true;
		
		activity.prepareTrackInfoDialog();
		
		// Dialog 2 shows the track info.
		activity.showDialog(2);
	}
}
