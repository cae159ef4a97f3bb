/*
 * Closes the getting-track-info dialog on the Audio213915 instance and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio213915 outer;
	
	TrackInfoErrorRunnable(final Audio213915 outer_) {
		outer = outer_;
	}

	@Override
	public void run() {
		outer.removeDialog(Audio213915.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}

}
