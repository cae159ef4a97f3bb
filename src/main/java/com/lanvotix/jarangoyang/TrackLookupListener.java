/*
 * Passes a remote lookup's result for one item on to showTrackInfo. On failure it changes nothing
 * but lastFailedUri.
 */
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
    public final void onError(String url, int code) {
        // Only codes NO_STATUS_LINE and NO_ANSWER record the url; all other codes are ignored.
        if (code == RemoteTrackInfoTask.NO_STATUS_LINE || code == RemoteTrackInfoTask.NO_ANSWER) {
            audio.lastFailedUri = url;
        }
    }
}
