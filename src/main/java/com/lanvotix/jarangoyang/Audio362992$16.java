package com.lanvotix.jarangoyang;

final class Audio362992$16
implements RemoteTrackInfoTask.ItemListener
{
    Audio362992$16(final Audio362992 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DialogResult result) {
        Audio362992.access$3300(this.audio, this.item, result);
    }

    /**
     * Only bytesRead values of -3 and -1 store the html. Every other value leaves lastHtml
     * unchanged.
     */
    @Override
    public final void onHtml(final String html, final int bytesRead) {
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
