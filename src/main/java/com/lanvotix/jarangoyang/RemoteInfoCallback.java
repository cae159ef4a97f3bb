package com.lanvotix.jarangoyang;

final class RemoteInfoCallback implements RemoteTrackInfoTask.ItemListener {
    
    RemoteInfoCallback(final Audio307849 paramAudio307849, final AudioItem paramAudioItem) {
        this.outer = paramAudio307849;
        this.audioItem = paramAudioItem;
    }
    
    @Override
    public final void onError(final String error, final int errorType) {
        // Only error types -3 and -1 record the stream's uri. All other types are ignored.
        if ((errorType == -3) || (errorType == -1)) {
            this.outer.lastBadHtml = error;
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
