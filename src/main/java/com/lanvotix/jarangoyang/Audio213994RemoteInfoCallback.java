/*
 * Connects a remote status lookup to Audio213994. A loaded DialogResult goes, with the item it was
 * asked for, to showTrackInfo, and an error may record the uri in lastFailedUri.
 */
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
    public final void onError(String uri, int code)
    {
        // Only codes NO_STATUS_LINE and NO_ANSWER keep the uri. Other error codes are ignored.
        if(code == RemoteTrackInfoTask.NO_STATUS_LINE || code == RemoteTrackInfoTask.NO_ANSWER){
            owner.lastFailedUri = uri;
        }
    }
}
