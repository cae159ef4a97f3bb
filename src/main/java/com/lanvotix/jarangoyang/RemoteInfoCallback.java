/*
 * Relays a stream status lookup for one AudioItem to outer. On failure onError comes first, so
 * lastFailedUri is already set when showTrackInfo receives the null result.
 */
package com.lanvotix.jarangoyang;

final class RemoteInfoCallback implements RemoteTrackInfoTask.ItemListener {
    
    RemoteInfoCallback(final Audio307849 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only codes NO_STATUS_LINE and NO_ANSWER record the stream's uri. All other codes are ignored.
        if ((code == RemoteTrackInfoTask.NO_STATUS_LINE) || (code == RemoteTrackInfoTask.NO_ANSWER)) {
            this.outer.lastFailedUri = uri;
        }
    }
    
    @Override
    public final void onLoaded(final DialogResult metadata) {
        // Passes the item captured at construction along with the loaded metadata.
        this.outer.showTrackInfo(this.audioItem, metadata);
    }
    
    private final Audio307849 outer;
    private final AudioItem audioItem;
}
