/*
 * Copies the result of a local track lookup into the track info fields of outer and then opens
 * dialog 2 to show them.
 */
package com.lanvotix.jarangoyang;

final class LocalInfoCallback implements TrackInfoCallback {
    
    LocalInfoCallback(final Audio307849 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Removes dialog 3 before dialog 2 is shown.
        this.outer.removeDialog(3);
        // The request is over, so its pending task and item are released.
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        // The title comes from the playlist item, not from the file's tags.
        this.outer.trackInfoTitle = this.audioItem.title;
        
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            // A failed lookup still opens the dialog, with blank fields in place of the tags.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared, whether or not info arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        // Set before showDialog(2) runs.
        this.outer.showingTrackInfo = true;
        // Each showing starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
    }
    
    private final Audio307849 outer;
    private final AudioItem audioItem;
}
