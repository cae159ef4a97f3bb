/*
 * Takes the tags found by an AssetTrackInfoTask or FileTrackInfoTask for the item whose context
 * menu asked. It shows them in Audio362992's dialog 2 in place of dialog 3.
 */
package com.lanvotix.jarangoyang;

final class Audio362992LocalInfoCallback
implements TrackInfoCallback
{

    Audio362992LocalInfoCallback(final Audio362992 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is closed and every track-info field is set before dialog 2 is shown, so the new
     * dialog reads current values. With no info, artist, album and year become empty strings.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audio.removeDialog(3);
        // Drops pendingTask so onDestroy or a cancel no longer targets a lookup that has finished.
        this.audio.clearPendingTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Cleared so status lines left by an earlier stream do not show for this local track.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Fills dialog 2 if it already exists; otherwise onPrepareDialog fills it after
        // showDialog(2) creates it.
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoShowing = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }

    private final Audio362992 audio;

    private final AudioItem item;
}
