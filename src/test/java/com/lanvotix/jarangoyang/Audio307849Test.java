package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio307849, the player, started as the launcher starts it, with the service the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307849Test {

	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio307849> controller;
	private AudioService player;
	private HttpServer server;

	@Before
	public void setUp() {
		host = new Host(AudioService.class);
		player = host.service(AudioService.class);
	}

	/** The screen goes away, so no animation of its views runs on into the next test. */
	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	private Audio307849 launch() {
		controller = Robolectric.buildActivity(Audio307849.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		host.run();
		return controller.get();
	}

	private static View row(Activity activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	/** Track info from a row's context menu, its lookup let finish; Robolectric prepares a dialog only as it creates it. */
	private static void trackInfo(Audio307849 activity, int position) throws Exception {
		activity.removeDialog(2);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		activity.onContextItemSelected(menu.getItem(0));
		if (activity.pendingTask != null)
			activity.pendingTask.get();
		ShadowLooper.idleMainLooper();
	}

	/** A text of the shown info dialog; null when its row is hidden. */
	private static String info(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The service holds a version of the screen's playlist with these tracks, as after an expand. */
	private void serviceHolds(String[] files, String[] titles, String[] types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio307849/playlist_690955_673461_307849";
		player.setPlaylist(expander.addTracks(files, titles, titles, types).build());
	}

	@Test
	public void opensWithItsTitleItsTracksAndThePlayerBarPlayingTheFirst() {
		Audio307849 activity = launch();
		assertEquals("Audio", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("High tone", adapter.getItem(2).title);
		assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
		for (int id : new int[] { R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar })
			assertNotNull(activity.findViewById(id));
		assertTrue(player.isPlaying());
		assertEquals("Low tone", text(activity, R.id.track_title));
		assertEquals("0:01", text(activity, R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTapPlaysTheRowAndTheBarPlaysPausesStopsStepsAndSeeks() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Audio307849 activity = launch();
		row(activity, 1).performClick();
		host.run();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", text(activity, R.id.track_title));

		click(activity, R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(activity, R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentTitle());

		// the seek bar follows the position, and a drag moves it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(activity, R.id.time_current));
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(30000, player.getPosition());
		assertEquals("0:30", text(activity, R.id.time_current));

		click(activity, R.id.next);
		assertEquals("High tone", text(activity, R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("Middle tone", player.getCurrentTitle());
		click(activity, R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theIndicatorsAndTheMenuSwitchTheModesWhichNextFollowsAndARestartKeeps() {
		Audio307849 activity = launch();
		click(activity, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(activity, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// repeating all, next after the last track is the first
		activity.onItemClick(2);
		host.run();
		click(activity, R.id.next);
		assertEquals("Low tone", player.getCurrentTitle());

		// shuffled, next follows the shuffled order, which gives every track before it repeats one
		click(activity, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		Set<String> heard = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			int next = player.getPlaylist().nextIndex();
			click(activity, R.id.next);
			assertEquals(next, player.getPlaylist().getCurrentIndex());
			heard.add(player.getCurrentTitle());
		}
		assertEquals(3, heard.size());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		int current = player.getPlaylist().getCurrentIndex();
		click(activity, R.id.next);
		assertEquals((current + 1) % 3, player.getPlaylist().getCurrentIndex());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);

		// a restart with a new service: the modes come back from the screen's preferences
		controller.pause().stop().destroy();
		setUp();
		activity = launch();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoGivesAnAssetsTagsAndAStreamsStatusAndAsksNoMoreForAStreamThatFailed() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		final String[] page = { "<html><body>3,1,15,100,8,128,Artist - Song</body></html>" };
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			byte[] bytes = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		serviceHolds(new String[] { "tone_low.wav", stream }, new String[] { "Low tone", "Radio" }, new String[] { "asset", "stream" });
		// every asset's descriptor reads as one tagged source
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audio307849 activity = launch();

		trackInfo(activity, 0);
		assertEquals("Low tone", info(R.id.title_text));
		assertEquals("Tone Maker", info(R.id.artist_text));
		assertNull(info(R.id.album_text));
		assertEquals("1999", info(R.id.year_text));

		trackInfo(activity, 1);
		assertEquals("Radio\n\nArtist - Song", info(R.id.title_text));
		assertEquals("Online\nListeners: 3 (8 unique)\nPeak listeners: 15\nMaximum listeners: 100\nBitrate: 128 kbps", info(R.id.shoutcast_text));

		// nothing found: the title and description alone; the failed stream is not asked again
		page[0] = "<html><body>Server busy</body></html>";
		for (int i = 0; i < 2; i++) {
			trackInfo(activity, 1);
			assertEquals(2, asked.get());
			assertEquals("Radio", info(R.id.title_text));
			assertEquals("Radio", info(R.id.description_text));
			assertNull(info(R.id.shoutcast_text));
		}
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheTitleAndDescriptionAlone() throws Exception {
		serviceHolds(new String[] { "tone_low.wav", "gone.wav" }, new String[] { "Low tone", "Gone" }, new String[] { "asset", "asset" });
		Audio307849 activity = launch();
		trackInfo(activity, 1);
		assertEquals("Gone", info(R.id.title_text));
		assertEquals("Gone", info(R.id.description_text));
		assertNull(info(R.id.artist_text));
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++) {
			int type = types[group - 1];
			Audio307849 activity = launch();
			shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
			shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));

			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			row(activity, 1).createContextMenu(menu);
			assertEquals(4, menu.size());
			activity.onContextItemSelected(menu.getItem(group));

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
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void recreatedItKeepsThePlaybackTheNowPlayingTextAndTheOpenInfoDialog() throws Exception {
		Audio307849 activity = launch();
		activity.onItemClick(2);
		host.run();
		trackInfo(activity, 1);
		assertEquals("Middle tone", info(R.id.title_text));

		controller.recreate();
		host.run();
		activity = controller.get();
		assertEquals("A short middle beep.", info(R.id.description_text));
		assertTrue(player.isPlaying());
		assertEquals("High tone", text(activity, R.id.track_title));
	}
}
