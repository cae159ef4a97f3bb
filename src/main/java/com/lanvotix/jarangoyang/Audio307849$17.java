package com.lanvotix.jarangoyang;

final class Audio307849$17 implements TrackInfoCallback {
    
    Audio307849$17(final Audio307849 paramAudio307849, final AudioItem paramAudioItem) {
        this.outer = paramAudio307849;
        this.audioItem = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Removes dialog 3 before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio307849.access$5300(this.outer);
        this.outer.trackYear = this.audioItem.year;
        
        if (info != null) {
            this.outer.trackDescription = info.description;
            this.outer.trackShoutcast = info.shoutcast;
            this.outer.trackExtra = info.extra;
        } else {
            this.outer.trackDescription = "";
            this.outer.trackShoutcast = "";
            this.outer.trackExtra = "";
        }
        // Always cleared, whether or not info arrived.
        this.outer.trackNote = "";
        this.outer.trackHtml = this.audioItem.html;
        Audio307849.access$5100(this.outer);
        // Set before showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        Audio307849.access$5500(this.outer);
        this.outer.showDialog(2);
    }
    
    private final Audio307849 outer;
    private final AudioItem audioItem;
}
