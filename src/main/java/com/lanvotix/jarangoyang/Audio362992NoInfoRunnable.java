/*
 * Shows dialog 2 with only title and description for a stream whose status could not be had
 * before. onPrepareDialog posts it when the item's uri equals lastFailedUri, so no new request
 * goes out.
 */
package com.lanvotix.jarangoyang;

final class Audio362992NoInfoRunnable
implements Runnable
{

    Audio362992NoInfoRunnable(final Audio362992 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback used when no track info is available. It shows dialog 2 with only the item's title
     * and description, leaving the other fields empty.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearPendingTrackInfo();
        // Scrolls to the top before the fields change, so the new text starts at its beginning.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        // Clears status lines left from an earlier lookup.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoShowing = true;
        this.audio.showDialog(2);
    }

    private final Audio362992 audio;
    private final AudioItem item;
}
