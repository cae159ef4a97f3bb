/*
 * Reports a failed track-info lookup of Audio362992. It is posted through the screen's handler
 * from onPrepareDialog, so it runs after showDialog(3) has returned.
 */
package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class Audio362992InfoErrorRunnable
implements Runnable
{

    Audio362992InfoErrorRunnable(final Audio362992 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }

    private final Audio362992 audio;
}
