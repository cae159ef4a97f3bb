package com.lanvotix.jarangoyang;

final class Audio307849$18 implements Runnable {
    
    Audio307849$18(final Audio307849 paramAudio307849, final AudioItem paramAudioItem) {
        this.outer = paramAudio307849;
        this.audioItem = paramAudioItem;
    }
    
    /**
     * Used when no track info is available. All text fields are blanked, while year and html still
     * come from the item.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio307849.access$5300(this.outer);
        Audio307849.access$5500(this.outer);
        this.outer.trackYear = this.audioItem.year;
        this.outer.trackDescription = "";
        this.outer.trackShoutcast = "";
        this.outer.trackExtra = "";
        this.outer.trackNote = "";
        this.outer.trackHtml = this.audioItem.html;
        Audio307849.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
    
    private final Audio307849 outer;
    private final AudioItem audioItem;
}
