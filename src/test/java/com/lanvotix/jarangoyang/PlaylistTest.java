/*
 * Builds one three-track playlist through PlaylistExpander and checks how an item survives a
 * Parcel, how matching treats empty items, and how the current index moves under each repeat mode.
 */
package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the playlist model that the screens and services rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null, "Audio1/playlist_1", "Sounds");
		expander.repeatMode = repeatMode;
		// Titles cover only the first two tracks and descriptions are empty, so the third track's
		// title must come out "".
		return expander.addTracks(new String[] { "a.wav", "b.wav", "http://127.0.0.1/live" }, new String[] { "A", "B" },
				new String[0], new String[] { "asset", "file", "stream" }).build();
	}

	@Test
	public void anItemCrossesAParcelWhole() {
		AudioItem item = playlist(Playlist.RepeatMode.OFF).getItem(2);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.matches(item));
		assertTrue(copy.source.isStream());
		assertEquals("Artist", copy.artist);
		assertFalse(copy.matches(AudioItem.empty()));
		// An empty item matches nothing, not even another empty one.
		assertFalse(AudioItem.empty().matches(AudioItem.empty()));
	}

	@Test
	public void theSelectionStepsByTheRepeatModeAndMissingTextsAreEmpty() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		assertEquals("Audio1", playlist.folder);
		assertEquals("", playlist.getItem(2).title);
		assertEquals(-1, playlist.getCurrentIndex());
		// Index 3 is past the end of three tracks, so it is ignored and -1 stays.
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// With repeat OFF a manual advance from the last track stays at 2; with ALL_TRACKS below
		// it wraps to 0.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		// previous at index 0 stays at 0 even under ALL_TRACKS.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(1, playlist.indexOfUri("b.wav"));
		assertFalse(playlist.isSamePlaylist(null));
		// Two playlists built apart from the same key and tracks count as the same.
		assertTrue(playlist.isSamePlaylist(playlist(Playlist.RepeatMode.OFF)));
	}
}
