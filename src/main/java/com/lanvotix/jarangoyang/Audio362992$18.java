package com.lanvotix.jarangoyang;

final class Audio362992$18
implements Runnable
{

    Audio362992$18(final Audio362992 audio, AudioItem item) {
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
        Audio362992.access$5300(this.audio);
        Audio362992.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio362992.access$5100(this.audio);
        this.audio.trackInfoShowing = true;
        this.audio.showDialog(2);
    }

    private final Audio362992 audio;
    private final AudioItem item;
}
