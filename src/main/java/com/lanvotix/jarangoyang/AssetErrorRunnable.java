/*
 * Ends an Audio307849 track-info lookup that has no tags. It drops progress dialog 3 and the
 * pending task and item, rewinds the info scroll, and fills the info fields. It then opens dialog
 * 2 with showingTrackInfo set, so the screen's prepare step fills the views.
 */
package com.lanvotix.jarangoyang;

final class AssetErrorRunnable implements Runnable {
    
    AssetErrorRunnable(final Audio307849 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    /**
     * Used when no track info is available. All text fields are blanked, while title and description
     * still come from the item.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        // A scroll of 0 makes the info dialog open at its top.
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
    
    private final Audio307849 outer;
    private final AudioItem audioItem;
}
