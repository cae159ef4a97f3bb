/*
 * Closes the track-info loading dialog and tells the user, through a long toast, that track info
 * could not be fetched.
 */
package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable 
{
	final Audio213916 audio;

	UnableToGetInfoTask(final Audio213916 audio) 
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() 
	{
		audio.removeDialog(Audio213916.DIALOG_LOADING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
