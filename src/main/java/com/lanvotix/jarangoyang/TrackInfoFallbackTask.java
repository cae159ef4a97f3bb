package com.lanvotix.jarangoyang;

/**
 * Opens the track info dialog using only the item's own title and description, with every
 * looked-up field cleared.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio213990 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio213990 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio213990.access$4600(audio);
        Audio213990.access$4800(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        Audio213990.access$4400(audio);

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
