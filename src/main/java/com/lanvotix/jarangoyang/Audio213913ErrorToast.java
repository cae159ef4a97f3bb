/*
 * Runnable that removes the GETTING_TRACK_INFO dialog from an Audio213913 activity and shows a
 * long toast saying track info could not be fetched.
 */
package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class Audio213913ErrorToast implements Runnable {

	private final Audio213913 activity;

	Audio213913ErrorToast(Audio213913 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio213913.Dlg.GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
