/*
 * Reports a failed track-info lookup for Audio213994 by closing dialog 3 and showing a long toast
 * with the unable-to-get-track-info text.
 */
package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class Audio213994ErrorRunnable
    implements Runnable
{

    final Audio213994 owner;

    Audio213994ErrorRunnable(Audio213994 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
