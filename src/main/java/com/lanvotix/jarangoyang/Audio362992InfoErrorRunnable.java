package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class Audio362992InfoErrorRunnable
implements Runnable
{

    Audio362992InfoErrorRunnable(final Audio362992 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1)
            .show();
    }

    private final Audio362992 audio;
}
