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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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
	private Host host;
	private ActivityController<Audio213914> controller;
	private SoundboardService player;

	@Before
	public void setUp() {
		host = new Host(SoundboardService.class);
		player = host.service(SoundboardService.class);
	}

	private Audio213914 launch(Intent extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
		controller = Robolectric.buildActivity(Audio213914.class, intent).setup();
		host.run();
		return controller.get();
	}

	private Audio213914 launch() {
		return launch(new Intent());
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

	private static MenuBuilder optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213914 activity = launch();
		assertEquals("Soundboard", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertTrue(player.isPlaying());
		assertEquals("Low tone", player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aLaunchWithATrackIndexPlaysThatTrackAndOneFromTheNotificationPlaysNone() {
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals("Middle tone", player.getCurrentTitle());
		controller.pause().stop().destroy();
		host.run();
		assertTrue(player.isStopped());

		launch(new Intent().putExtra("fromNotification", true));
		assertTrue(player.isStopped());
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213914 activity = launch();
		row(activity, 1).performClick();
		host.run();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentTitle());
		assertEquals("", rowState(activity, 0));
		assertEquals("Playing", rowState(activity, 1));

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(player.isStopped());
		assertEquals("", rowState(activity, 1));

		row(activity, 0).performClick();
		host.run();
		assertTrue(player.isPlaying());
		controller.pause();
		host.run();
		assertTrue(player.isStopped());
	}

	@Test
	public void repeatModesAreKeptAcrossARestartAndRefreshIsOnlyForAnExpandableList() {
		Audio213914 activity = launch();
		assertNull(optionsMenu(activity).findItem(R.id.refresh));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		controller.pause().stop().destroy();
		host.run();

		activity = launch();
		assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_off).isChecked());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++) {
			int type = types[group - 1];
			// a screen of its own for each, as a permission request answers once per screen
			Audio213914 activity = launch();
			shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
			shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));

			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			row(activity, 1).createContextMenu(menu);
			assertEquals(3, menu.size());
			activity.onContextItemSelected(menu.getItem(group - 1));

			// write settings: the explanation, then the system's settings screen
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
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
	public void aSoundIsNotSetWhenTheSettingsStepIsRefusedOrStorageIsMissing() {
		Audio213914 activity = launch();
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, 0).createContextMenu(menu);
		activity.onContextItemSelected(menu.getItem(0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.onContextItemSelected(menu.getItem(1));
		host.run();
		assertEquals("No external storage to save the Notification sound to", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void recreatedOnARotationItKeepsItsListAndThePlayback() {
		Audio213914 activity = launch();
		activity.onItemClick(1);
		host.run();

		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setRotation((display.getRotation() + 1) % 4);
		controller.recreate();
		host.run();
		activity = controller.get();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentTitle());
		assertEquals(2, list(activity).getAdapter().getItemCount());
		assertEquals("Playing", rowState(activity, 1));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void thePlayersErrorShowsInTheStatusLineAndARecreationKeepsIt() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			return info;
		});
		Audio213914 activity = launch();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(player.isStopped());
		assertEquals("Unable to play Low tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		controller.recreate();
		host.run();
		assertEquals("Unable to play Low tone", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
		assertTrue(player.isStopped());
	}
}
