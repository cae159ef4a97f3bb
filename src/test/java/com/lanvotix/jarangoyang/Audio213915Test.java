/*
 * Each test launches Audio213915 through SoundboardScreen. Its three tracks are built straight
 * from arrays, so nothing is expanded or saved. The tests cover playing and stopping, repeat modes
 * kept across a relaunch, a context menu without the ringtone item when there is no phone, a
 * declined settings step, and a rotation that does not restart the launch's track. JUnit makes a
 * new instance per test, so the screen field starts fresh.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.list;
import static com.lanvotix.jarangoyang.LaunchedScreen.longPress;
import static com.lanvotix.jarangoyang.LaunchedScreen.optionsMenu;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.LaunchedScreen.rowState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio213915 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213915Test {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SoundboardScreen<Audio213915> screen = new SoundboardScreen<>(Audio213915.class);

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213915 activity = screen.launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertEquals("High tone", adapter.getItem(2).title);
		assertTrue(screen.player.isPlaying());
		assertEquals("Low tone", screen.player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213915 activity = screen.launch();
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
	public void repeatModesAreKeptAcrossARestartAndAListWithoutFolderHasNoRefresh() {
		Audio213915 activity = screen.launch();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		screen.destroy();

		activity = screen.launch();
		MenuBuilder menu = optionsMenu(activity);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// built straight from its arrays: nothing to expand, so no refresh and no saved file
		assertNull(menu.findItem(R.id.refresh));
		// No playlist file may be written for a list that has nothing to expand.
		assertFalse(activity.getFileStreamPath("Audio213915_playlist.json").exists());
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		screen.setEachSoundAfterTheSettingsAndStoragePermissionSteps(1, 3);
	}

	@Test
	public void withoutAPhoneNoRingtoneIsOfferedAndWithoutStorageNoSoundIsSet() {
		// Unmounted storage and phone type NONE are both set before the launch, so the context
		// menu is built with both in effect.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Audio213915 activity = screen.launch();
		screen.allowWriteSettings(true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		ContextMenuBuilder menu = longPress(activity, 0);
		// Without a phone there are two items, and the notification item moves up to index 0.
		assertEquals(2, menu.size());
		assertEquals("Set as notification sound", menu.getItem(0).getTitle().toString());
		activity.onContextItemSelected(menu.getItem(0));
		screen.host.run();
		// Storage is the only missing step left, so the toast and the unset default both come from
		// it.
		assertEquals("No external storage to save the Notification sound to", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void decliningTheSettingsStepOpensNoSettingsScreen() {
		Audio213915 activity = screen.launch();
		screen.allowWriteSettings(false);
		// getItem(2) needs a third menu item; this test keeps the default phone type.
		activity.onContextItemSelected(longPress(activity, 2).getItem(2));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// No activity was started for a result, so declining opened no settings screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aRotationKeepsTheListPositionAndThePlayback() {
		Audio213915 activity = screen.launch(new Intent().putExtra("AutoPlayTrack", 0));
		// the first row plays: its state line, out of sight above, moves none of the rows in sight
		activity.onItemClick(0);
		screen.host.run();
		// Letting 300 ms of playback pass gives the position a floor that a restarted track would
		// fall below.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// the screen is too low for all rows: scrolled to the end, the first row is out of sight
		list(activity).scrollBy(0, 10000);
		LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
		int position = layout.findFirstCompletelyVisibleItemPosition();
		assertTrue(position > 0);

		// After the rotation, Low tone must still be playing, and the same row must be the first
		// fully visible one.
		activity = screen.rotate();
		assertTrue(screen.player.isPlaying());
		assertEquals("Low tone", screen.player.getCurrentTitle());
		// the launch's track is not started again
		assertTrue(screen.player.getPosition() >= 300);
		layout = (LinearLayoutManager) list(activity).getLayoutManager();
		assertEquals(position, layout.findFirstCompletelyVisibleItemPosition());
	}
}
