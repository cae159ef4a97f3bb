/*
 * Shows dialog 2 for a stream whose uri failed before. The row's title and description are shown
 * and every other field is blanked, after the progress dialog and pending lookup are cleared.
 */
package com.lanvotix.jarangoyang;

/**
 * This ends the same way as Audio213910LocalInfoCallback given null track info, except that
 * scaleImage runs before the fields are filled.
 */
final class Audio213910FallbackRunnable implements Runnable
{
  final Audio213910 audio;

  final AudioItem item;

  Audio213910FallbackRunnable(final Audio213910 outer, final AudioItem audioItem) {
    audio = outer;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.enableControls();
    audio.scaleImage();
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;

    audio.updateNowPlaying();
    // The flag is set after the fields are filled, so onPrepareDialog(2) fills the views from
    // them.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
