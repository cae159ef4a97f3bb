package com.lanvotix.jarangoyang;

final class Audio213910$15 implements MetadataFetchTask.LoadCallback
{
  final Audio213910 audio;
  final AudioItem item;

  Audio213910$15(final Audio213910 outer, final AudioItem audioItem) {
    audio = outer;
    item = audioItem;
  }

  @Override
  public final void onMedia(final TrackMetadata metadata)
  {
    audio.musicInfoLoaded(item, metadata);
  }

  @Override
  public final void onStatus(final String status, final int statusCode)
  {
    // Only status codes -3 and -1 keep the status text, in lastBadHtml.
    if (statusCode != -3 && statusCode != -1)
    {
      return;
    }
    audio.lastBadHtml = status;
  }
}
