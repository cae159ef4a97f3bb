package com.lanvotix.jarangoyang;

final class Audio213994$15 implements RemoteTrackInfoTask.ItemListener
{
    final Audio213994 owner;
    final AudioItem item;

    Audio213994$15(Audio213994 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DialogResult result)
    {
        Audio213994.access$2700(owner, item, result);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response. Other error codes are ignored.
        if(code == -3 || code == -1){
            owner.lastBadHtml = response;
        }
    }
}
