/*
 * Ends a track info request that found nothing, on the Audio307849 given at construction.
 */
package com.lanvotix.jarangoyang;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    
    NoItemRunnable(final Audio307849 outer) {
        this.outer = outer;
    }
    
    /**
     * Closes dialog 3 and shows a long toast instead of opening dialog 2.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Uses outer as the toast's context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
    
    private final Audio307849 outer;
}
