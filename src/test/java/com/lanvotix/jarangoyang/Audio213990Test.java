package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Audio213990 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213990Test {

	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio213990> controller;
	private SoundboardService player;
	private HttpServer server;

	@Before
	public void setUp() {
		host = new Host(SoundboardService.class);
		player = host.service(SoundboardService.class);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private Audio213990 launch() {
		controller = Robolectric.buildActivity(Audio213990.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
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
		Audio213990 activity = launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertTrue(player.isPlaying());
		assertEquals("Playing", rowState(activity, 0));
	}

	@Test
	public void aTapPlaysTheRowAndStopOrLeavingTheScreenStopsIt() {
		Audio213990 activity = launch();
		row(activity, 1).performClick();
		host.run();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentTitle());
		assertEquals("Playing", rowState(activity, 1));

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(player.isStopped());
		assertEquals("", rowState(activity, 1));

		row(activity, 2).performClick();
		host.run();
		assertTrue(player.isPlaying());
		controller.pause();
		host.run();
		assertTrue(player.isStopped());
	}

	@Test
	public void repeatModesAreKeptAcrossARestartAndGoToCurrentTrackAnswers() {
		Audio213990 activity = launch();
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
		// its tracks are all assets: nothing to expand, so no refresh
		assertNull(menu.findItem(R.id.refresh));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoSavedListTheManagerExpandsItAndTheScreenShowsIt() {
		Audio213990 activity = launch();
		Playlist before = player.getPlaylist();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio213990_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
		ShadowLooper.idleMainLooper();
		assertEquals(Audio213990_PlaylistManager.getActionPrefix() + "action.EXPAND", shadowOf(activity.getApplication()).peekNextStartedService().getAction());
		host.run();
		assertNotSame(before, player.getPlaylist());
		assertEquals(3, list(activity).getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio213990_PlaylistManager.readStatus(activity));
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++) {
			int type = types[group - 1];
			Audio213990 activity = launch();
			shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
			shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			row(activity, 2).createContextMenu(menu);
			assertEquals(3, menu.size());
			activity.onContextItemSelected(menu.getItem(group - 1));

			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
			host.run();

			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void withoutExternalStorageNoSoundIsSet() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio213990 activity = launch();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, 0).createContextMenu(menu);
		activity.onContextItemSelected(menu.getItem(2));
		assertEquals("No external storage to save the Alarm sound to", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void aRotationKeepsTheListPositionThePlaybackAndTheStatusText() {
		Audio213990 activity = launch();
		activity.onItemClick(1);
		host.run();
		// the screen is too low for all rows: scrolled to the end, the first row is out of sight
		list(activity).scrollBy(0, 10000);
		LinearLayoutManager layout = (LinearLayoutManager) list(activity).getLayoutManager();
		int position = layout.findFirstCompletelyVisibleItemPosition();
		assertTrue(position > 0);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.lanvotix.jarangoyang.broadcast.ERROR")
				.putExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE", "Stream lost"));
		ShadowLooper.idleMainLooper();

		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setRotation((display.getRotation() + 1) % 4);
		controller.recreate();
		host.run();
		activity = controller.get();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentTitle());
		assertEquals("Stream lost", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		layout = (LinearLayoutManager) list(activity).getLayoutManager();
		assertTrue(layout.findFirstVisibleItemPosition() > 0);
		assertTrue(layout.findLastVisibleItemPosition() >= position);
	}

	/** Asks for the stream's info as the track-info entry does and waits for the lookup. */
	private void lookUp(Audio213990 activity, AudioItem stream) throws Exception {
		activity.pendingTrackInfoItem = stream;
		activity.showDialog(3);
		if (activity.trackInfoTask != null)
			activity.trackInfoTask.get();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aStreamIsSkippedOnlyAfterItsStatusCouldNotBeHad() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>3,1,15,100,8,128,Artist - Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			OutputStream out = exchange.getResponseBody();
			out.write(page);
			out.close();
		});
		server.start();
		AudioItem stream = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Radio", "", AudioItem.Source.STREAM);
		Audio213990 activity = launch();
		// a second request after a good one looks the stream up again
		for (int i = 0; i < 2; i++) {
			activity.trackInfoShoutcast = null;
			lookUp(activity, stream);
			assertTrue(activity.showingTrackInfo);
			assertTrue(activity.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
			assertNull(activity.lastTrackUrl);
		}
		// no answer: remembered, and the next request shows the track without asking
		server.stop(0);
		server = null;
		lookUp(activity, stream);
		assertEquals(stream.uri, activity.lastTrackUrl);
		lookUp(activity, stream);
		assertNull(activity.trackInfoTask);
		assertEquals("", activity.trackInfoShoutcast);
		assertEquals("Radio", activity.trackInfoTitle);
	}
}
