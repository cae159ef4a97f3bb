/*
 * Drives Audio213916 through a SoundboardScreen harness: each test launches the activity and acts
 * on it through rows, menu items or started service intents. It then runs screen.host so the
 * queued service work finishes before it checks screen.player and the row labels. The playlist
 * manager is reached both through the refresh item and through load intents built by load, while a
 * local broadcast receiver records the order of its outcomes. tearDown destroys the screens after
 * every test because the local broadcast manager persists between tests.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.list;
import static com.lanvotix.jarangoyang.LaunchedScreen.optionsMenu;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.LaunchedScreen.rowState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio213916 started as the launcher starts it, with the services the manifest names. Its
 * arrays hold two asset tracks, so its list is built at once and offers no refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213916Test {

	/**
	 * Name of the saved playlist file; the load intents, deleteFile and the final existence check
	 * all use it, so they must agree.
	 */
	private static final String FILE = "Audio213916_playlist.json";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The harness whose player, host and launch, destroy and rotate calls every test leans on;
	 * JUnit builds a new one for each test.
	 */
	private final SoundboardScreen<Audio213916> screen = new SoundboardScreen<>(Audio213916.class);

	/** The local broadcast manager outlives a test: a screen left open would still answer. */
	@After
	public void tearDown() {
		screen.destroyScreens();
	}

	/**
	 * Builds a load intent for FILE with a max age in milliseconds: in the refresh test a 0 age
	 * loads a file saved moments earlier, and a 10 ms age after a 20 ms sleep treats it as stale.
	 */
	private static Intent load(long maxAgeMillis) {
		return Audio213916_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), FILE)
				.putExtra(Audio213916_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
	}

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213916 activity = screen.launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertTrue(screen.player.isPlaying());
		assertEquals("Low tone", screen.player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 0));
		// a list built at once has nothing to refresh
		assertNull(optionsMenu(activity).findItem(R.id.refresh));
	}

	@Test
	public void aTapPlaysTheRowThroughTheSoundboardServiceAndStopStopsIt() {
		Audio213916 activity = screen.launch();
		row(activity, 1).performClick();
		// The tap only starts the service, so its work is run before the player and rows are
		// checked.
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		// The Playing label moves from row 0 to row 1 with the new track.
		assertEquals("", rowState(activity, 0));
		assertEquals("Playing", rowState(activity, 1));

		shadowOf(activity).clickMenuItem(R.id.stop);
		screen.host.run();
		assertTrue(screen.player.isStopped());
		assertEquals("", rowState(activity, 1));
	}

	@Test
	public void repeatModesAreKeptAcrossARestartWithTheOtherSoundboards() {
		Audio213916 activity = screen.launch();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		// The mode is stored in the preferences file named after SoundBoardActivity, not this
		// class, which is how the other soundboards share it.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		screen.destroy();

		// The relaunch reads the stored mode back, so the all-tracks item starts checked.
		activity = screen.launch();
		assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshOrALoadOfAMissingOrStaleListHasTheManagerExpandItAndAFreshOneIsTaken() throws InterruptedException {
		Audio213916 activity = screen.launch();
		final List<String> told = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(Audio213916_PlaylistManager.PLAYLIST_LOADED);
		filter.addAction(Audio213916_PlaylistManager.PLAYLIST_NOT_LOADED);
		filter.addAction(Audio213916_PlaylistManager.PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The ten characters cut after the prefix are "broadcast.", leaving names such as
				// PLAYLIST_LOADED that the final assertion lists.
				told.add(intent.getAction().substring(Audio213916_PlaylistManager.getActionPrefix().length() + 10));
			}
		};
		// Registered before the refresh so that the first EXPANDED broadcast is captured too.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		// refresh: expanded from the screen's arrays and saved
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The click only queues a service start; peeking reads that intent without taking it, so
		// host.run still delivers it.
		Intent expand = shadowOf(activity.getApplication()).peekNextStartedService();
		assertEquals(Audio213916_PlaylistManager.EXPAND, expand.getAction());
		assertEquals(R.array.Audio213916_track_files, expand.getIntExtra(Audio213916_PlaylistManager.EXTRA_FILES_RES_ID, 0));
		screen.host.run();
		// saved just now: taken as it is
		app.startService(load(0));
		screen.host.run();
		// older than the max age: expanded again
		Thread.sleep(20);
		app.startService(load(10));
		screen.host.run();
		// missing: expanded again
		assertTrue(activity.deleteFile(FILE));
		app.startService(load(0));
		screen.host.run();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Six events in order: refresh, fresh load, stale load as two events, missing file as two
		// events.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), told);
		// After all the reloads the player holds the manager's current playlist object itself.
		assertSame(Audio213916_PlaylistManager.getCurrentPlaylist(), screen.player.getPlaylist());
		assertEquals(2, list(activity).getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio213916_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath(FILE).exists());
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		screen.setEachSoundAfterTheSettingsAndStoragePermissionSteps(1, 3);
	}

	@Test
	public void aRotationKeepsThePlaybackAndTheSelectedRow() {
		Audio213916 activity = screen.launch();
		// Calls onItemClick directly rather than clicking a view; host.run then lets the service
		// start row 1.
		activity.onItemClick(1);
		screen.host.run();

		// rotate returns the new activity instance, which replaces the old reference for the
		// checks below.
		activity = screen.rotate();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 1));
	}
}
