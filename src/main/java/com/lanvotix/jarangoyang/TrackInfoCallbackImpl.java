package com.lanvotix.jarangoyang;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	
	final Audio213915 outer;
	final AudioItem	item;
	
	TrackInfoCallbackImpl(final Audio213915 outer_, final AudioItem item_) {
		outer = outer_;
		item = item_;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// Null trackInfo leaves artist, album and year blank, while title and description always
		// come from the item.
		outer.removeDialog(Audio213915.DIALOG_GETTING_TRACK_INFO);
		outer.trackInfoTask = null;
		outer.gettingTrackInfo = null;
		// Set track fields
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;	
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// Display the track info
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(Audio213915.DIALOG_TRACK_INFO);
	}
}
