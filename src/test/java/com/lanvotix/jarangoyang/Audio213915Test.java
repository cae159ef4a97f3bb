package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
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
	private final AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
	private Host host;
	private ActivityController<Audio213915> controller;
	private SoundboardService player;

	@Before
	public void setUp() {
		host = new Host(SoundboardService.class);
		player = host.service(SoundboardService.class);
	}

	private Audio213915 launch() {
		controller = Robolectric.buildActivity(Audio213915.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		host.run();
		return controller.get();
	}

	private static RecyclerView list(Activity activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list;
	}

	private static View row(Activity activity, int position) {
		return list(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String rowState(Activity activity, int position) {
		TextView state = (TextView) row(activity, position).findViewById(R.id.row_state);
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	private void allowWriteSettings(boolean allowed) {
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static ContextMenuBuilder longPress(Audio213915 activity, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		return menu;
	}

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213915 activity = launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertEquals("High tone", adapter.getItem(2).title);
		assertTrue(player.isPlaying());
		assertEquals("Low tone", player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213915 activity = launch();
		row(activity, 2).performClick();
		host.run();
		assertTrue(player.isPlaying());
		assertEquals("High tone", player.getCurrentTitle());
		assertEquals("", rowState(activity, 0));
		assertEquals("Playing", rowState(activity, 2));

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(player.isStopped());
		assertEquals("", rowState(activity, 2));

		row(activity, 1).performClick();
		host.run();
		assertTrue(player.isPlaying());
		controller.pause();
		host.run();
		assertTrue(player.isStopped());
	}

	@Test
	public void repeatModesAreKeptAcrossARestartAndAListWithoutFolderHasNoRefresh() {
		Audio213915 activity = launch();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		controller.pause().stop().destroy();
		host.run();

		activity = launch();
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// built straight from its arrays: nothing to expand, so no refresh and no saved file
		assertNull(menu.findItem(R.id.refresh));
		assertFalse(activity.getFileStreamPath("Audio213915_playlist.json").exists());
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++) {
			int type = types[group - 1];
			// a screen of its own for each, as a permission request answers once per screen
			Audio213915 activity = launch();
			allowWriteSettings(false);
			shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));

			ContextMenuBuilder menu = longPress(activity, 1);
			assertEquals(3, menu.size());
			activity.onContextItemSelected(menu.getItem(group - 1));

			// write settings: the explanation, then the system's settings screen
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			allowWriteSettings(true);
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

			// storage: the system's permission request
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
			host.run();

			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void withoutAPhoneNoRingtoneIsOfferedAndWithoutStorageNoSoundIsSet() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Audio213915 activity = launch();
		allowWriteSettings(true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		ContextMenuBuilder menu = longPress(activity, 0);
		assertEquals(2, menu.size());
		assertEquals("Set as notification sound", menu.getItem(0).getTitle().toString());
		activity.onContextItemSelected(menu.getItem(0));
		host.run();
		assertEquals("No external storage to save the Notification sound to", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void decliningTheSettingsStepOpensNoSettingsScreen() {
		Audio213915 activity = launch();
		allowWriteSettings(false);
		activity.onContextItemSelected(longPress(activity, 2).getItem(2));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aRotationKeepsTheListPositionAndThePlayback() {
		Audio213915 activity = launch();
		// the first row plays: its state line, out of sight above, moves none of the rows in sight
		activity.onItemClick(0);
		host.run();
		// the screen is too low for all rows: scrolled to the end, the first row is out of sight
		list(activity).scrollBy(0, 10000);
		LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
		int position = layout.findFirstCompletelyVisibleItemPosition();
		assertTrue(position > 0);

		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setRotation((display.getRotation() + 1) % 4);
		controller.recreate();
		host.run();
		activity = controller.get();
		assertTrue(player.isPlaying());
		assertEquals("Low tone", player.getCurrentTitle());
		layout = (LinearLayoutManager) list(activity).getLayoutManager();
		assertEquals(position, layout.findFirstCompletelyVisibleItemPosition());
	}
}
