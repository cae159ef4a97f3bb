/*
 * Each test launches Audio213913 through SoundboardScreen. Its three tracks are all assets, so the
 * list is built at once. The tests cover playing, stopping, repeat modes kept across a relaunch, a
 * corrupt saved file being rebuilt, a denied storage request, and rotation. JUnit makes a new
 * instance per test, so the screen field starts fresh.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.list;
import static com.lanvotix.jarangoyang.LaunchedScreen.longPress;
import static com.lanvotix.jarangoyang.LaunchedScreen.optionsMenu;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.LaunchedScreen.rowState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Audio213913 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213913Test {

	/**
	 * This is the manager's file name, used both to corrupt the saved list and to build the load
	 * intent.
	 */
	private static final String FILE = "Audio213913_playlist.json";

	private final Context app = RuntimeEnvironment.getApplication();
	private final SoundboardScreen<Audio213913> screen = new SoundboardScreen<>(Audio213913.class);

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213913 activity = screen.launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		// The third row is checked by its description rather than its title.
		assertEquals("A short high beep.", adapter.getItem(2).description);
		assertTrue(screen.player.isPlaying());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213913 activity = screen.launch();
		row(activity, 2).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("High tone", screen.player.getCurrentTitle());
		assertEquals("", rowState(activity, 0));
		assertEquals("Playing", rowState(activity, 2));

		shadowOf(activity).clickMenuItem(R.id.stop);
		screen.host.run();
		assertTrue(screen.player.isStopped());
		assertEquals("", rowState(activity, 2));

		row(activity, 1).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		screen.controller.pause();
		screen.host.run();
		assertTrue(screen.player.isStopped());
	}

	@Test
	public void repeatModesAreKeptAcrossARestartAndAListBuiltAtOnceHasNoRefresh() {
		Audio213913 activity = screen.launch();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		screen.destroy();

		activity = screen.launch();
		MenuBuilder menu = optionsMenu(activity);
		// A relaunch must restore ALL_TRACKS as the checked item before any other menu check.
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// its tracks are all assets: the list is built at once, with nothing to refresh
		assertNull(menu.findItem(R.id.refresh));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCorruptSavedListIsRebuiltAndItsFirstTrackPlays() throws Exception {
		// The file is overwritten with text that is not a playlist, so the load cannot use it.
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		// the screen opens while its manager loads the saved list: the list comes with its answer
		app.getSharedPreferences("com.lanvotix.jarangoyang.Audio213913.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		// LOADING is written first and the load is started before the launch, so the screen opens
		// in the middle of a load. The asserts then need the rebuilt three-track list and the
		// SAVED status.
		app.startService(Audio213913_PlaylistManager.createLoadIntent(app, FILE));
		Audio213913 activity = screen.launch();

		assertEquals(PlaylistStatus.SAVED, Audio213913_PlaylistManager.readStatus(activity));
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		// assertSame requires the player to hold the very Playlist object the manager built, not
		// an equal one.
		assertSame(Audio213913_PlaylistManager.getCurrentPlaylist(), screen.player.getPlaylist());
		// the player was idle, so the rebuilt list starts at its first track
		assertTrue(screen.player.isPlaying());
		assertEquals("Low tone", screen.player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		screen.setEachSoundAfterTheSettingsAndStoragePermissionSteps(1, 3);
	}

	@Test
	public void aDeniedStorageRequestSetsNoSound() {
		// Storage is mounted and write settings are allowed, so the storage permission is the only
		// step left to fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.allowWriteSettings(true);
		Audio213913 activity = screen.launch();
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Item 1 of row 0's context menu is the one the null check below ties to the notification
		// default.
		activity.onContextItemSelected(longPress(activity, 0).getItem(1));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request's own code and permission list are passed back with a denial, as the system
		// would answer that request.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		screen.host.run();
		// With the request denied, the notification default must still be unset after the host
		// runs.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aRotationKeepsTheListPositionAndThePlayback() {
		Audio213913 activity = screen.launch();
		activity.onItemClick(1);
		screen.host.run();
		// the screen is too low for all rows: scrolled to the end, the first row is out of sight
		list(activity).scrollBy(0, 10000);
		LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
		// Partly visible rows count here, unlike the fully-visible check the other screens'
		// rotation tests use.
		int position = layout.findFirstVisibleItemPosition();
		assertTrue(position > 0);

		activity = screen.rotate();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		// Row 1's state line must come back with the new activity, along with the playback.
		assertEquals("Playing", rowState(activity, 1));
		layout = (LinearLayoutManager) list(activity).getLayoutManager();
		assertEquals(position, layout.findFirstVisibleItemPosition());
	}
}
