/*
 * Closes the getting-track-info dialog on the Audio213915 instance and clears its pending task
 * fields. It then fills the track fields from the item alone, leaving artist, album, year and
 * shoutcast blank, and shows the track info dialog.
 */
package com.lanvotix.jarangoyang;

final class ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio213915 outer;
	
	ShowTrackInfoRunnable(final Audio213915 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public void run() {
		outer.removeDialog(Audio213915.DIALOG_GETTING_TRACK_INFO);	
		outer.trackInfoTask = null;
		outer.gettingTrackInfo = null;
		outer.trackInfoScrollY = 0;
		
		// Set track fields with basic info from the audio item
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// Display the track info
		outer.showingTrackInfo = true;
		outer.showDialog(Audio213915.DIALOG_TRACK_INFO);
	}

}
