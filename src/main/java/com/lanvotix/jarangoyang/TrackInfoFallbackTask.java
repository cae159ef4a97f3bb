/*
 * Shows track information built only from the item. It closes the progress dialog, clears the
 * pending lookup and scroll position, blanks the artist, album, year and stream fields, copies the
 * item's title and description, and then opens the track info dialog.
 */
package com.lanvotix.jarangoyang;

final class TrackInfoFallbackTask implements Runnable {
    final Audio213990 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio213990 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio213990.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoScrollY = 0;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.showingTrackInfo = true;

        audio.showDialog(Audio213990.DIALOG_TRACK_INFO);
    }
}
