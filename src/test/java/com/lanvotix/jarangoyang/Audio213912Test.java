/*
 * Each test launches Audio213912 through SoundboardScreen. The manager expands its list to three
 * tracks and saves it to Audio213912_playlist.json. The tests cover the screen playing and
 * stopping, cold starts of either player service from a play intent, repeat modes kept across a
 * relaunch, a refresh, and a rotation. JUnit makes a new instance per test, so the screen field
 * starts fresh.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.list;
import static com.lanvotix.jarangoyang.LaunchedScreen.optionsMenu;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.LaunchedScreen.rowState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Audio213912 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213912Test {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SoundboardScreen<Audio213912> screen = new SoundboardScreen<>(Audio213912.class);

	@Test
	public void opensWithItsTitleAndTheTracksItsManagerExpandsAndPlaysTheFirst() {
		Audio213912 activity = screen.launch();
		assertEquals("Soundboard", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		// The expanded entries carry file-name titles and follow the named first track.
		assertEquals("tone_high", adapter.getItem(1).title);
		assertEquals("tone_mid", adapter.getItem(2).title);
		// the manager saved the expanded list for the next start
		assertEquals(PlaylistStatus.SAVED, Audio213912_PlaylistManager.readStatus(activity));
		// getFileStreamPath resolves the name inside the app's private files folder.
		assertTrue(activity.getFileStreamPath("Audio213912_playlist.json").exists());
		// a fresh launch plays the first track
		assertTrue(screen.player.isPlaying());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aPlayIntentForTheExpandedListPlaysItsTrackInEitherService() {
		screen.launch();
		String id = screen.player.getPlaylist().id;
		// Both service classes must handle the same cold PLAY. Each is built by Robolectric as a
		// new instance apart from the one the screen binds.
		for (Class<? extends AudioService> type : Arrays.asList(AudioService.class, SoundboardService.class)) {
			// as a finished download sends it
			Intent load = Audio213912_PlaylistManager.createLoadIntent(app, "Audio213912_playlist.json");
			// The intent names the expanded list's id and track 1 and carries the load intent as a
			// PendingIntent. The cold service, started without the screen's list, must end with 3
			// tracks playing index 1, tone_high.
			Intent play = new Intent("com.lanvotix.jarangoyang.audio.action.PLAY", null, app, type)
					.putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
					.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
					.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, load, 0));
			// startCommand passes flags 0 and start id 1, as a first start would.
			AudioService cold = Robolectric.buildService(type, play).create().startCommand(0, 1).get();
			screen.host.run();
			assertEquals(3, cold.getPlaylist().size());
			assertTrue(cold.isPlaying());
			assertEquals("tone_high", cold.getCurrentTitle());
		}
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213912 activity = screen.launch();
		row(activity, 1).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("tone_high", screen.player.getCurrentTitle());
		// Row 0's state line clears as soon as another row plays.
		assertEquals("", rowState(activity, 0));
		assertEquals("Playing", rowState(activity, 1));

		shadowOf(activity).clickMenuItem(R.id.stop);
		screen.host.run();
		assertTrue(screen.player.isStopped());
		assertEquals("", rowState(activity, 1));

		row(activity, 2).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		// Pausing the screen stops the player rather than pausing it, which isStopped asserts.
		screen.controller.pause();
		screen.host.run();
		assertTrue(screen.player.isStopped());
	}

	@Test
	public void repeatModesAreKeptAcrossARestartAndRefreshExpandsAgain() {
		Audio213912 activity = screen.launch();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		// After destroy and a fresh launch, ALL_TRACKS must come back both as the checked menu
		// item and as the player's mode.
		screen.destroy();

		activity = screen.launch();
		assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// After the relaunch the goto item finds no current track and reports it with a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		Playlist before = screen.player.getPlaylist();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// peekNextStartedService reads the started intent without consuming it. Its action is the
		// manager's prefix plus "action.EXPAND".
		assertEquals(Audio213912_PlaylistManager.getActionPrefix() + "action.EXPAND", shadowOf(activity.getApplication()).peekNextStartedService().getAction());
		screen.host.run();
		// A new Playlist object, not the one held before, must replace the old list, and it still
		// has 3 rows.
		assertNotSame(before, screen.player.getPlaylist());
		assertEquals(3, list(activity).getAdapter().getItemCount());
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		screen.setEachSoundAfterTheSettingsAndStoragePermissionSteps(2, 3);
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aRotationKeepsTheListPositionAndThePlayback() {
		Audio213912 activity = screen.launch();
		activity.onItemClick(1);
		screen.host.run();
		// the screen is too low for all rows: scrolled to the end, the first row is out of sight
		list(activity).scrollBy(0, 10000);
		LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
		// Only rows that are fully in sight count, so a row cut off at the top does not set the
		// position.
		int position = layout.findFirstCompletelyVisibleItemPosition();
		assertTrue(position > 0);

		// After rotate, tone_high must still play and the same row must be the first fully visible
		// one.
		activity = screen.rotate();
		assertTrue(screen.player.isPlaying());
		assertEquals("tone_high", screen.player.getCurrentTitle());
		layout = (LinearLayoutManager) list(activity).getLayoutManager();
		assertEquals(position, layout.findFirstCompletelyVisibleItemPosition());
	}
}
