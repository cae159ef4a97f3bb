/*
 * Each test launches Audio213914 through SoundboardScreen. It has a two-track asset list with no
 * refresh item. The tests cover the AutoPlayTrack and fromNotification launch extras, a refused
 * settings step, missing storage, and a player error that must show in the status line and outlast
 * a recreation. JUnit makes a new instance per test, so the screen field starts fresh.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.list;
import static com.lanvotix.jarangoyang.LaunchedScreen.longPress;
import static com.lanvotix.jarangoyang.LaunchedScreen.optionsMenu;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.LaunchedScreen.rowState;
import static com.lanvotix.jarangoyang.LaunchedScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio213914 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213914Test {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SoundboardScreen<Audio213914> screen = new SoundboardScreen<>(Audio213914.class);

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213914 activity = screen.launch();
		assertEquals("Soundboard", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertTrue(screen.player.isPlaying());
		assertEquals("Low tone", screen.player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aLaunchWithATrackIndexPlaysThatTrackAndOneFromTheNotificationPlaysNone() {
		// AutoPlayTrack 1 picks the second track, Middle tone, instead of the first track a plain
		// launch plays.
		screen.launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		screen.destroy();
		// Destroying the screen must stop playback.
		assertTrue(screen.player.isStopped());

		screen.launch(new Intent().putExtra("fromNotification", true));
		// A launch marked fromNotification starts nothing, so the player stays stopped.
		assertTrue(screen.player.isStopped());
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213914 activity = screen.launch();
		row(activity, 1).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		assertEquals("", rowState(activity, 0));
		assertEquals("Playing", rowState(activity, 1));

		shadowOf(activity).clickMenuItem(R.id.stop);
		screen.host.run();
		assertTrue(screen.player.isStopped());
		assertEquals("", rowState(activity, 1));

		row(activity, 0).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		screen.controller.pause();
		screen.host.run();
		assertTrue(screen.player.isStopped());
	}

	@Test
	public void repeatModesAreKeptAcrossARestartAndRefreshIsOnlyForAnExpandableList() {
		Audio213914 activity = screen.launch();
		// A list that cannot be expanded shows no refresh item, even before any other menu action.
		assertNull(optionsMenu(activity).findItem(R.id.refresh));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		screen.destroy();

		activity = screen.launch();
		assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());
		// The checked item must follow the new mode.
		assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_off).isChecked());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		screen.setEachSoundAfterTheSettingsAndStoragePermissionSteps(1, 3);
	}

	@Test
	public void aSoundIsNotSetWhenTheSettingsStepIsRefusedOrStorageIsMissing() {
		Audio213914 activity = screen.launch();
		screen.allowWriteSettings(false);
		ContextMenuBuilder menu = longPress(activity, 0);
		// With write settings refused, item 0 shows a dialog. Its negative button is pressed, and
		// idleMainLooper runs the posted click work.
		activity.onContextItemSelected(menu.getItem(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// No activity was started for a result, so declining opened no settings screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		screen.allowWriteSettings(true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Settings and the storage permission are both allowed now, so the removed storage is the
		// only thing that stops item 1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.onContextItemSelected(menu.getItem(1));
		screen.host.run();
		// The toast names the Notification sound, and the default stays null.
		assertEquals("No external storage to save the Notification sound to", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void recreatedOnARotationItKeepsItsListAndThePlayback() {
		Audio213914 activity = screen.launch();
		activity.onItemClick(1);
		screen.host.run();

		activity = screen.rotate();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		assertEquals(2, list(activity).getAdapter().getItemCount());
		assertEquals("Playing", rowState(activity, 1));
		// The activity was recreated, not closed, and the assert above shows it kept its two rows.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void thePlayersErrorShowsInTheStatusLineAndARecreationKeepsIt() {
		// Every data source gets a 3000 ms length with a server-died error scheduled at 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			return info;
		});
		Audio213914 activity = screen.launch();
		// Idling 500 ms reaches the scheduled error on the first track, which the launch started.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(screen.player.isStopped());
		assertEquals("Unable to play Low tone", text(activity, R.id.track_title));

		// The error text in the status line must survive recreate while the player stays stopped.
		assertEquals("Unable to play Low tone", text(screen.recreate(), R.id.track_title));
		assertTrue(screen.player.isStopped());
	}
}
