/*
 * Connects a RemoteTrackInfoTask to Audio362992. A loaded status goes with its item to
 * showTrackInfo. A failure may record the uri, so that the next lookup of that stream posts
 * Audio362992NoInfoRunnable instead of asking again.
 */
package com.lanvotix.jarangoyang;

final class Audio362992RemoteInfoCallback
implements RemoteTrackInfoTask.ItemListener
{
    Audio362992RemoteInfoCallback(final Audio362992 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final DialogResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    /**
     * Only codes NO_STATUS_LINE and NO_ANSWER store the uri. Every other value leaves lastFailedUri
     * unchanged.
     */
    @Override
    public final void onError(final String uri, final int code) {
        switch (code) {
            default: { break; }
            case RemoteTrackInfoTask.NO_STATUS_LINE: 
            case RemoteTrackInfoTask.NO_ANSWER: {
                this.audio.lastFailedUri = uri;
                break;
            }
        }
    }

    private final Audio362992 audio;
    private final AudioItem item;
}
