package com.lanvotix.jarangoyang;

/**
 * Fills the track info fields from fetched info and shows dialog 2. A null trackInfo leaves
 * artist, album and year blank.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio213916 audio;
	final AudioItem item;

	TrackInfoReadyCallback(final Audio213916 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the pending lookup cleared before dialog 2 is shown.
		audio.removeDialog(Audio213916.DIALOG_LOADING_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingItem = null;
		
		audio.trackInfoTitle = item.title;
		if (trackInfo!= null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// All fields must be set before showDialog(2), or the dialog shows the previous track's
		// values.
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(Audio213916.DIALOG_TRACK_INFO);
	}
}
