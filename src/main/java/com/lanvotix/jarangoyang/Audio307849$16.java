package com.lanvotix.jarangoyang;

final class Audio307849$16 implements RemoteTrackInfoTask.LoadCallback {
    
    Audio307849$16(final Audio307849 paramAudio307849, final AudioItem paramAudioItem) {
        this.outer = paramAudio307849;
        this.audioItem = paramAudioItem;
    }
    
    @Override
    public final void onError(final String error, final int errorType) {
        // Only error types -3 and -1 record the message. All other types are ignored.
        if ((errorType == -3) || (errorType == -1)) {
            this.outer.errorMessage = error;
        }
    }
    
    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        // Passes the item captured at construction along with the loaded metadata.
        Audio307849.access$3300(this.outer, this.audioItem, metadata);
    }
    
    private final Audio307849 outer;
    private final AudioItem audioItem;
}
