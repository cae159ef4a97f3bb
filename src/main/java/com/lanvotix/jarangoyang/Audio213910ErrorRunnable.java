/*
 * Ends a failed Audio213910 lookup on the main thread by dropping progress dialog 3 and showing a
 * long toast.
 */
package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class Audio213910ErrorRunnable implements Runnable
{
  final Audio213910 audio;

  Audio213910ErrorRunnable(final Audio213910 outer) {
    audio = outer;
  }

  @Override
  public final void run()
  {
    // This only clears dialog 3 and toasts; the info fields and dialog 2 are left untouched.
    audio.removeDialog(3);
    Toast.makeText(audio,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
