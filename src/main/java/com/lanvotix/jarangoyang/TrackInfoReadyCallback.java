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
	public final void onTrackInfoReady(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed and pending runnables cleared before dialog 2 is shown.
		audio.removeDialog(3);
		audio.cancelPendingTrackInfoRunnable();
		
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
		
		// All fields must be set before refreshTrackInfo and showDialog(2), or the dialog shows
		// the previous track's values.
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.removePendingShowTrackInfoDialogRunnable();
		audio.showDialog(2);
	}
}
