package com.lanvotix.jarangoyang;

import android.widget.Toast;

/**
 * Runnable that reports that the track info could not be fetched.
 */
final class Audio213914_ShowErrorRunnable implements Runnable {

	final Audio213914 activity;
	
	Audio213914_ShowErrorRunnable(Audio213914 activity){
		
		this.activity = activity;
	}
		
	/**
	 * No track fields change and dialog 2 is not shown. Only dialog 3 is removed and a toast
	 * appears.
	 */
	@Override
	public final void run() {
		
		activity.removeDialog(Audio213914.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
