/*
 * Passes a stream lookup's outcome to Audio213910: a result goes to musicInfoLoaded, while an
 * error is only recorded.
 */
package com.lanvotix.jarangoyang;

final class Audio213910RemoteInfoCallback implements RemoteTrackInfoTask.ItemListener
{
  final Audio213910 audio;
  final AudioItem item;

  Audio213910RemoteInfoCallback(final Audio213910 outer, final AudioItem audioItem) {
    audio = outer;
    item = audioItem;
  }

  @Override
  public final void onLoaded(final DialogResult metadata)
  {
    audio.musicInfoLoaded(item, metadata);
  }

  @Override
  public final void onError(final String uri, final int code)
  {
    // Only codes NO_STATUS_LINE and NO_ANSWER keep the uri, in lastFailedUri.
    if (code != RemoteTrackInfoTask.NO_STATUS_LINE && code != RemoteTrackInfoTask.NO_ANSWER)
    {
      return;
    }
    // A recorded uri makes the next lookup for it skip the network and post the fallback instead.
    audio.lastFailedUri = uri;
  }
}
