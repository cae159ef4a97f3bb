package com.lanvotix.jarangoyang;

final class Audio213994$16
    implements TrackInfoCallback
{

    final Audio213994 owner;
    final AudioItem item;

    Audio213994$16(Audio213994 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio213994.access$4600(owner);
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every track field is assigned before showingTrackInfo is set and showDialog(2) is
        // called.
        Audio213994.access$4400(owner);
        owner.showingTrackInfo = true;
        Audio213994.access$4800(owner);
        owner.showDialog(2);

    }
}
