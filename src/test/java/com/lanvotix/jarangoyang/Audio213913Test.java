package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.io.FileOutputStream;

/**
 * Audio213913 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213913Test {

	private static final String FILE = "Audio213913_playlist.json";

	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio213913> controller;
	private SoundboardService player;

	@Before
	public void setUp() {
		host = new Host(SoundboardService.class);
		player = host.service(SoundboardService.class);
	}

	private Audio213913 launch() {
		controller = Robolectric.buildActivity(Audio213913.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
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

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213913 activity = launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertEquals("A short high beep.", adapter.getItem(2).description);
		assertTrue(player.isPlaying());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213913 activity = launch();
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
	public void repeatModesAreKeptAcrossARestartAndAListBuiltAtOnceHasNoRefresh() {
		Audio213913 activity = launch();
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
		// its tracks are all assets: the list is built at once, with nothing to refresh
		assertNull(menu.findItem(R.id.refresh));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCorruptSavedListIsRebuiltAndItsFirstTrackPlays() throws Exception {
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		// the screen opens while its manager loads the saved list: the list comes with its answer
		app.getSharedPreferences("com.lanvotix.jarangoyang.Audio213913.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		app.startService(Audio213913_PlaylistManager.createLoadIntent(app, FILE));
		Audio213913 activity = launch();

		assertEquals(PlaylistStatus.SAVED, Audio213913_PlaylistManager.readStatus(activity));
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertSame(Audio213913_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
		// the player was idle, so the rebuilt list starts at its first track
		assertTrue(player.isPlaying());
		assertEquals("Low tone", player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++) {
			int type = types[group - 1];
			// a screen of its own for each, as a permission request answers once per screen
			Audio213913 activity = launch();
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
	public void aDeniedStorageRequestSetsNoSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		Audio213913 activity = launch();
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, 0).createContextMenu(menu);
		activity.onContextItemSelected(menu.getItem(1));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		host.run();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aRotationKeepsTheListPositionAndThePlayback() {
		Audio213913 activity = launch();
		activity.onItemClick(1);
		host.run();
		// the screen is too low for all rows: scrolled to the end, the first row is out of sight
		list(activity).scrollBy(0, 10000);
		LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
		int position = layout.findFirstVisibleItemPosition();
		assertTrue(position > 0);

		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setRotation((display.getRotation() + 1) % 4);
		controller.recreate();
		host.run();
		activity = controller.get();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 1));
		layout = (LinearLayoutManager) list(activity).getLayoutManager();
		assertEquals(position, layout.findFirstVisibleItemPosition());
	}
}
