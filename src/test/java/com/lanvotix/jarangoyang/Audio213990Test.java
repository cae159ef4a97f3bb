/*
 * Checks Audio213990, a three-track soundboard, through SoundboardScreen: launch, row taps, menu
 * modes, the manager's expand after a not-loaded broadcast, the set-sound context menu, rotation
 * and the stream track-info lookup. Tests act on the activity, then run screen.host for service
 * work or idle the main looper for broadcasts before asserting on screen.player and the views.
 * Some tests have the harness serve a status page for a stream, so stopServer runs after each
 * test.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.list;
import static com.lanvotix.jarangoyang.LaunchedScreen.longPress;
import static com.lanvotix.jarangoyang.LaunchedScreen.optionsMenu;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.LaunchedScreen.rowState;
import static com.lanvotix.jarangoyang.LaunchedScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio213990 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213990Test {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SoundboardScreen<Audio213990> screen = new SoundboardScreen<>(Audio213990.class);

	@After
	public void stopServer() {
		screen.stopServer();
	}

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213990 activity = screen.launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertTrue(screen.player.isPlaying());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213990 activity = screen.launch();
		row(activity, 1).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 1));

		shadowOf(activity).clickMenuItem(R.id.stop);
		screen.host.run();
		assertTrue(screen.player.isStopped());
		assertEquals("", rowState(activity, 1));

		row(activity, 2).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		// Pausing the activity controller, as leaving the screen does, stops playback once the
		// service work has run.
		screen.controller.pause();
		screen.host.run();
		assertTrue(screen.player.isStopped());
	}

	@Test
	public void repeatModesAreKeptAcrossARestartAndGoToCurrentTrackAnswers() {
		Audio213990 activity = screen.launch();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		screen.destroy();

		activity = screen.launch();
		// optionsMenu gives the built menu, so checked states and absent items can be read
		// directly.
		MenuBuilder menu = optionsMenu(activity);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// its tracks are all assets: nothing to expand, so no refresh
		assertNull(menu.findItem(R.id.refresh));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoSavedListTheManagerExpandsItAndTheScreenShowsIt() {
		Audio213990 activity = screen.launch();
		Playlist before = screen.player.getPlaylist();
		// The not-loaded broadcast is sent by hand with the prefix plus
		// "broadcast.PLAYLIST_NOT_LOADED"; idling the main looper delivers it, and the screen
		// answers by starting the EXPAND action.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio213990_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
		ShadowLooper.idleMainLooper();
		assertEquals(Audio213990_PlaylistManager.getActionPrefix() + "action.EXPAND", shadowOf(activity.getApplication()).peekNextStartedService().getAction());
		screen.host.run();
		// assertNotSame shows the player took the new list built by the expand instead of keeping
		// the one from launch.
		assertNotSame(before, screen.player.getPlaylist());
		assertEquals(3, list(activity).getAdapter().getItemCount());
		// The expand also saves the list, which readStatus reports as SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio213990_PlaylistManager.readStatus(activity));
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		screen.setEachSoundAfterTheSettingsAndStoragePermissionSteps(2, 3);
	}

	@Test
	public void withoutExternalStorageNoSoundIsSet() {
		// Storage is unmounted while the settings and storage permissions are both granted, so
		// only the missing storage can stop the set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screen.allowWriteSettings(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio213990 activity = screen.launch();
		// Item 2 of row 0's long-press menu is the Alarm entry, as the expected toast names the
		// Alarm sound.
		activity.onContextItemSelected(longPress(activity, 0).getItem(2));
		assertEquals("No external storage to save the Alarm sound to", ShadowToast.getTextOfLatestToast());
		// A failed storage check starts no service.
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
	}

	/**
	 * The w320dp-h240dp qualifier makes the screen too short for all three rows, which the scroll
	 * below relies on.
	 */
	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aRotationKeepsTheListPositionThePlaybackAndTheStatusText() {
		Audio213990 activity = screen.launch();
		activity.onItemClick(1);
		screen.host.run();
		// the screen is too low for all rows: scrolled to the end, the first row is out of sight
		list(activity).scrollBy(0, 10000);
		LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
		// The first fully visible row after the scroll is kept so that the rotated list can be
		// shown to reach at least that far.
		int position = layout.findFirstCompletelyVisibleItemPosition();
		assertTrue(position > 0);
		// The ERROR broadcast's message becomes the status text, so its survival across the
		// rotation can be checked.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.lanvotix.jarangoyang.broadcast.ERROR")
				.putExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE", "Stream lost"));
		ShadowLooper.idleMainLooper();

		activity = screen.rotate();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		assertEquals("Stream lost", text(activity, R.id.track_title));
		layout = (LinearLayoutManager) list(activity).getLayoutManager();
		// The rotated list is still scrolled past row 0 and still shows the remembered row.
		assertTrue(layout.findFirstVisibleItemPosition() > 0);
		assertTrue(layout.findLastVisibleItemPosition() >= position);
	}

	/** Asks for the stream's info as the track-info entry does and waits for the lookup. */
	private void lookUp(Audio213990 activity, AudioItem stream) throws Exception {
		// Sets the item first, as the track-info entry does, then opens dialog 3.
		activity.pendingTrackInfoItem = stream;
		activity.showDialog(3);
		// trackInfoTask is null when no lookup was started, as for a stream that failed before;
		// otherwise get blocks until the lookup ends, and idling the main looper delivers what it
		// posts.
		if (activity.trackInfoTask != null)
			activity.trackInfoTask.get();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aStreamIsSkippedOnlyAfterItsStatusCouldNotBeHad() throws Exception {
		// The assertions need only the "Bitrate: 128 kbps" line that this page yields.
		screen.page = "<html><body>3,1,15,100,8,128,Artist - Song</body></html>";
		AudioItem stream = new AudioItem(screen.serveStream(), "Radio", "", AudioItem.Source.STREAM);
		Audio213990 activity = screen.launch();
		// a second request after a good one looks the stream up again
		for (int i = 0; i < 2; i++) {
			// Clearing the text each round shows that the second lookup fills it again instead of
			// keeping the first result.
			activity.trackInfoShoutcast = null;
			lookUp(activity, stream);
			assertTrue(activity.showingTrackInfo);
			assertTrue(activity.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
			assertNull(activity.lastFailedUri);
		}
		// no answer: remembered, and the next request shows the track without asking
		screen.stopServer();
		lookUp(activity, stream);
		assertEquals(stream.uri, activity.lastFailedUri);
		lookUp(activity, stream);
		assertNull(activity.trackInfoTask);
		assertEquals("", activity.trackInfoShoutcast);
		assertEquals("Radio", activity.trackInfoTitle);
	}
}
