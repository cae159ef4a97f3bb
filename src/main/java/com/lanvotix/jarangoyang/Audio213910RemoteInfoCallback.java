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
  public final void onError(final String status, final int statusCode)
  {
    // Only status codes -3 and -1 keep the status text, in lastBadHtml.
    if (statusCode != -3 && statusCode != -1)
    {
      return;
    }
    audio.lastBadHtml = status;
  }
}
