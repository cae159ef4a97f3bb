/*
 * Takes the tags a FileTrackInfoTask or AssetTrackInfoTask read for a row and shows them in
 * Audio213910's dialog 2, in place of the progress dialog.
 */
package com.lanvotix.jarangoyang;

final class Audio213910LocalInfoCallback implements TrackInfoCallback
{
  final Audio213910 audio;

  final AudioItem item;

  Audio213910LocalInfoCallback(final Audio213910 outer, final AudioItem audioItem) {
    audio = outer;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.enableControls();
    audio.infoTitle = item.title;
    // A null trackInfo still opens dialog 2, with artist, album and year blanked rather than left
    // over from the previous track.
    if (trackInfo != null)
    {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoYear = trackInfo.year;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    // A local track has no stream status, so that section stays hidden.
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;

    audio.updateNowPlaying();
    // The flag is set after the fields, so dialog 2's prepare step fills its views from them.
    audio.showingTrackInfo = true;
    audio.scaleImage();
    audio.showDialog(2);
  }
}
