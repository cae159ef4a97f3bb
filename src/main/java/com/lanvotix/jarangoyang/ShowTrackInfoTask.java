/*
 * Swaps the loading dialog for the track-info dialog, filling the activity's fields from the item
 * alone, with no fetched metadata.
 */
package com.lanvotix.jarangoyang;

final class ShowTrackInfoTask implements Runnable
{
	final Audio213916 audio;
	final AudioItem item;

	ShowTrackInfoTask(final Audio213916 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio213916.DIALOG_LOADING_TRACK_INFO);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoScrollY = 0;
		
		audio.trackInfoTitle = item.title;
		// These are blanked rather than left as they were, so an earlier track's values don't
		// show.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio213916.DIALOG_TRACK_INFO);
	}
}
