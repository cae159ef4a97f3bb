package com.lanvotix.jarangoyang;

/**
 * Runnable that displays the track info dialog without fetched artist, album or year.
 */
final class Audio213914_ShowInfoRunnable implements Runnable {
	
	final Audio213914 activity;
	final AudioItem item;
	
	Audio213914_ShowInfoRunnable(Audio213914 activity, AudioItem item){
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		activity.removeDialog(Audio213914.DIALOG_GETTING_TRACK_INFO);
		
		activity.infoLoader = null;
		activity.pendingTrackInfoItem = null;

		activity.trackInfoScrollY = 0;

		activity.trackTitle = item.title;
		
		// These are cleared so values left from an earlier track do not appear in the dialog.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		
		activity.showingTrackInfo = true;
		
		// Dialog 2 shows the track info.
		activity.showDialog(Audio213914.DIALOG_TRACK_INFO);			
	}
}
