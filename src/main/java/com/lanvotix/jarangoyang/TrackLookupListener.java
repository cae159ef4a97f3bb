package com.lanvotix.jarangoyang;

final class TrackLookupListener implements RemoteTrackInfoTask.ItemListener {
    final Audio213990 audio;
    final AudioItem item;

    TrackLookupListener(Audio213990 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(DialogResult data) {
        audio.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int id) {
        // Only status ids -3 and -1 record the url; all other ids are ignored.
        if (id == -3 || id == -1) {
            audio.lastTrackUrl = url;
        }
    }
}
