/*
 * Shows the result of a track info lookup. It closes the progress dialog and clears the pending
 * task. Title and description come from the item; artist, album and year come from the entry, or
 * become empty strings when the entry is null. The scroll position is reset so the dialog opens at
 * the top.
 */
package com.lanvotix.jarangoyang;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio213990 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio213990 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo entry) {
        audio.removeDialog(Audio213990.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;

        audio.trackInfoTitle = item.title;
        if (entry != null) {
            audio.trackInfoArtist = entry.artist;
            audio.trackInfoAlbum = entry.album;
            audio.trackInfoYear = entry.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;

        audio.showDialog(Audio213990.DIALOG_TRACK_INFO);
    }
}
