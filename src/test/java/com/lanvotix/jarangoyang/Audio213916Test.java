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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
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

	private static final String FILE = "Audio213916_playlist.json";
	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio213916> controller;
	private SoundboardService player;
	private final List<ActivityController<Audio213916>> screens = new ArrayList<ActivityController<Audio213916>>();

	@Before
	public void setUp() {
		host = new Host(SoundboardService.class);
		player = host.service(SoundboardService.class);
	}

	private Audio213916 launch() {
		controller = Robolectric.buildActivity(Audio213916.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screens.add(controller);
		host.run();
		return controller.get();
	}

	/** The local broadcast manager outlives a test: a screen left open would still answer. */
	@After
	public void tearDown() {
		for (ActivityController<Audio213916> screen : screens) {
			if (!screen.get().isDestroyed())
				screen.pause().stop().destroy();
		}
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

	private static Intent load(long maxAgeMillis) {
		return Audio213916_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), FILE)
				.putExtra(Audio213916_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
	}

	@Test
	public void opensWithItsTitleAndTracksAndPlaysTheFirst() {
		Audio213916 activity = launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertTrue(player.isPlaying());
		assertEquals("Low tone", player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 0));
		// a list built at once has nothing to refresh
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));
	}

	@Test
	public void aTapPlaysTheRowThroughTheSoundboardServiceAndStopStopsIt() {
		Audio213916 activity = launch();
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
	}

	@Test
	public void repeatModesAreKeptAcrossARestartWithTheOtherSoundboards() {
		Audio213916 activity = launch();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		controller.pause().stop().destroy();
		host.run();

		activity = launch();
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshOrALoadOfAMissingOrStaleListHasTheManagerExpandItAndAFreshOneIsTaken() throws InterruptedException {
		Audio213916 activity = launch();
		final List<String> told = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(Audio213916_PlaylistManager.PLAYLIST_LOADED);
		filter.addAction(Audio213916_PlaylistManager.PLAYLIST_NOT_LOADED);
		filter.addAction(Audio213916_PlaylistManager.PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told.add(intent.getAction().substring(Audio213916_PlaylistManager.getActionPrefix().length() + 10));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		// refresh: expanded from the screen's arrays and saved
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Intent expand = shadowOf(activity.getApplication()).peekNextStartedService();
		assertEquals(Audio213916_PlaylistManager.EXPAND, expand.getAction());
		assertEquals(R.array.Audio213916_track_files, expand.getIntExtra(Audio213916_PlaylistManager.EXTRA_FILES_RES_ID, 0));
		host.run();
		// saved just now: taken as it is
		app.startService(load(0));
		host.run();
		// older than the max age: expanded again
		Thread.sleep(20);
		app.startService(load(10));
		host.run();
		// missing: expanded again
		assertTrue(activity.deleteFile(FILE));
		app.startService(load(0));
		host.run();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), told);
		assertSame(Audio213916_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
		assertEquals(2, list(activity).getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio213916_PlaylistManager.getStatus(activity));
		assertTrue(activity.getFileStreamPath(FILE).exists());
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++) {
			int type = types[group - 1];
			// a screen of its own for each, as a permission request answers once per screen
			Audio213916 activity = launch();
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
	public void aRotationKeepsThePlaybackAndTheSelectedRow() {
		Audio213916 activity = launch();
		activity.onItemClick(1);
		host.run();

		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setRotation((display.getRotation() + 1) % 4);
		controller.recreate();
		host.run();
		activity = controller.get();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 1));
	}
}
