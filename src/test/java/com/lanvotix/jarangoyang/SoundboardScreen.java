/*
 * Test base for soundboard screens: the constructor hands SoundboardService to LaunchedScreen so
 * every subclass starts its screen with that service. The static helpers drive one row's
 * track-info round trip: askTrackInfo opens the dialog and waits out its progress stage, then
 * closeInfo dismisses it, so tests call them in that order. storePlaylist writes the JSON a
 * screen's manager reads, and must run before the screen loads it.
 */
package com.lanvotix.jarangoyang;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests of the soundboards do alike beyond any screen's: start the screen with the
 * soundboard service, ask a row's track info and close the dialog that shows it, and store a
 * playlist with a stream served on 127.0.0.1.
 */
class SoundboardScreen<T extends Activity> extends LaunchedScreen<T> {

	SoundboardScreen(Class<T> screen) {
		super(screen, SoundboardService.class);
	}

	/** Picks Track info in the row's context menu and waits for the lookup's outcome. */
	static void askTrackInfo(Activity activity, int position) throws InterruptedException {
		ContextMenuBuilder menu = longPress(activity, position);
		// The menu item is looked up by the row's position used as its id.
		activity.onContextItemSelected(menu.findItem(position));
		// Polls in 10 ms steps, idling the main looper each time, while a progress dialog is still
		// showing; the counter caps it at 1000 rounds, about ten seconds.
		int wait = 0;
		do {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		} while (ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing() && ++wait < 1000);
	}

	/**
	 * Closes the track-info dialog and drops it: the host's showDialog prepares a dialog only when
	 * it makes it, where a device prepares it on each show.
	 */
	static void closeInfo(Activity activity) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's dismissal run before the dialog is removed.
		ShadowLooper.idleMainLooper();
		activity.removeDialog(2);
	}

	/** Stores the playlist the screen's manager loads: a stream served here, an asset that is not there and one that is. */
	void storePlaylist(String screen) throws Exception {
		// For a screen such as "Audio213912", substring(5) gives "213912", so the name is
		// "Audio213912/playlist_690955_673461_213912"; a screen shorter than five characters
		// throws.
		Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander(app, screen + "/playlist_690955_673461_" + screen.substring(5), null);
		// The four arrays are parallel: index i of each gives one track's source, title,
		// description and kind.
		tracks.addTracks(new String[] { serveStream(), "missing.wav", "tone_low.wav" }, new String[] { "Radio", "Missing", "Low" },
				new String[] { "A stream.", "Not there.", "A beep." }, new String[] { "stream", "asset", "asset" });
		new Playlist.PlaylistLoader(tracks.build()).save(app, screen + "_playlist.json");
	}
}
