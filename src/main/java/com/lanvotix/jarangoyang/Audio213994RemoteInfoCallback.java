package com.lanvotix.jarangoyang;

final class Audio213994RemoteInfoCallback implements RemoteTrackInfoTask.ItemListener
{
    final Audio213994 owner;
    final AudioItem item;

    Audio213994RemoteInfoCallback(Audio213994 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(DialogResult result)
    {
        owner.showTrackInfo(item, result);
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
