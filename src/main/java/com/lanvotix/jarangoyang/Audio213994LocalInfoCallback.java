/*
 * Takes the result of a local tag lookup for one AudioItem and shows it in Audio213994's dialog 2
 * in place of dialog 3. The title and description always come from the item. Only artist, album
 * and year come from the TrackInfo, and the shoutcast field is always cleared.
 */
package com.lanvotix.jarangoyang;

final class Audio213994LocalInfoCallback
    implements TrackInfoCallback
{

    final Audio213994 owner;
    final AudioItem item;

    Audio213994LocalInfoCallback(Audio213994 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        // The title is the playlist item's, never a title from the TrackInfo.
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared so a stream's status text from an earlier lookup does not show for this track.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every track field is assigned before showingTrackInfo is set and showDialog(2) is
        // called.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.removePendingTrackInfoRunnables();
        owner.showDialog(2);

    }
}
