/*
 * Shows dialog 2 with only an item's title and description. It first closes dialog 3 and drops the
 * pending lookup and its queued runnables. It then blanks artist, album, year and shoutcast, so
 * nothing from an earlier track shows.
 */
package com.lanvotix.jarangoyang;

final class Audio213994FallbackRunnable
    implements Runnable
{

    final Audio213994 owner;
    final AudioItem item;

    Audio213994FallbackRunnable(Audio213994 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.removePendingTrackInfoRunnables();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // All fields and showingTrackInfo are set before this call, so the dialog reads this
        // item's values.
        owner.showDialog(2);
    }
}
