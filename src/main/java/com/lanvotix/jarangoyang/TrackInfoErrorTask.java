/*
 * Closes the in-progress track info dialog and shows a long toast saying the track information
 * could not be fetched.
 */
package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio213990 audio;

    TrackInfoErrorTask(Audio213990 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio213990.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
