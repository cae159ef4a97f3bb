package com.lanvotix.jarangoyang;

final class RemoteInfoCallback implements RemoteTrackInfoTask.ItemListener {
    
    RemoteInfoCallback(final Audio307849 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only error types -3 and -1 record the stream's uri. All other types are ignored.
        if ((code == -3) || (code == -1)) {
            this.outer.lastBadHtml = uri;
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
