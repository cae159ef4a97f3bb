package com.lanvotix.jarangoyang;

final class Audio213994$17
    implements Runnable
{

    final Audio213994 owner;
    final AudioItem item;

    Audio213994$17(Audio213994 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio213994.access$4600(owner);
        Audio213994.access$4800(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio213994.access$4400(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
