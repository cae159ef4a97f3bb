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
     * Only bytesRead values of -3 and -1 store the html. Every other value leaves lastHtml
     * unchanged.
     */
    @Override
    public final void onError(final String html, final int bytesRead) {
        switch (bytesRead) {
            default: { break; }
            case -3: 
            case -1: {
                this.audio.lastHtml = html;
                break;
            }
        }
    }

    private final Audio362992 audio;
    private final AudioItem item;
}
