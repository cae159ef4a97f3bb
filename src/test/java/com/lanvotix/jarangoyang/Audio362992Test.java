package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Audio362992 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio362992Test {

	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio362992> controller;
	private AudioService player;
	private HttpServer server;

	@Before
	public void setUp() {
		host = new Host(AudioService.class);
		player = host.service(AudioService.class);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private Audio362992 launch() {
		controller = Robolectric.buildActivity(Audio362992.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		host.run();
		return controller.get();
	}

	/** Launches the screen with a saved playlist of these tracks, as an earlier start left it. */
	private Audio362992 launchWith(String[] uris, String[] types) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio362992/playlist_690955_673461_362992";
		Playlist playlist = expander.addTracks(uris, new String[] { "Radio", "Gone" }, new String[] { "A live stream", "No such sound" }, types).build();
		new Playlist.PlaylistLoader(playlist).save(app, "Audio362992_playlist.json");
		return launch();
	}

	/** A stream's address on a server on 127.0.0.1 that serves this status page. */
	private String streamServing(final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private static View row(Activity activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Picks track info in the row's context menu and waits for the lookup; false when none ran. */
	private static boolean trackInfo(Audio362992 activity, int position) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		assertEquals(1, menu.size());
		activity.onContextItemSelected(menu.getItem(0));
		TrackInfoTask<?> lookup = activity.pendingTask;
		if (lookup != null)
			lookup.get();
		ShadowLooper.idleMainLooper();
		return lookup != null;
	}

	/** The text dialog 2 shows under this id; empty when that part is hidden. */
	private static String shown(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void opensWithItsTitleAndTheTracksItsManagerExpandsAndSavesThemWhenItStops() {
		Audio362992 activity = launch();
		assertEquals("Tone player", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertEquals(PlaylistStatus.SAVED, Audio362992_PlaylistManager.readStatus(activity));

		assertTrue(activity.getFileStreamPath("Audio362992_playlist.json").delete());
		controller.pause().stop();
		host.run();
		assertTrue(activity.getFileStreamPath("Audio362992_playlist.json").exists());
	}

	@Test
	public void aTapPlaysTheRow() {
		Audio362992 activity = launch();
		row(activity, 1).performClick();
		host.run();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentTitle());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// every descriptor the screen opens is the asset that has these tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Audio362992 activity = launch();

		trackInfo(activity, 0);

		assertEquals("Low tone", shown(R.id.title_text));
		assertEquals("Tone maker", shown(R.id.artist_text));
		assertEquals("", shown(R.id.album_text));
		assertEquals("2001", shown(R.id.year_text));
		assertEquals("A short low beep.", shown(R.id.description_text));
		assertNull(activity.pendingTask);
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatus() throws Exception {
		String stream = streamServing("<html><body>3,1,15,100,8,128,Artist - Song</body></html>");
		Audio362992 activity = launchWith(new String[] { stream, "gone.wav" }, new String[] { "stream", "asset" });

		trackInfo(activity, 0);

		assertEquals("Radio\n\nArtist - Song", shown(R.id.title_text));
		assertEquals("Online\nListeners: 3 (8 unique)\nPeak listeners: 15\nMaximum listeners: 100\nBitrate: 128 kbps", shown(R.id.shoutcast_text));
		assertEquals("A live stream", shown(R.id.description_text));
	}

	@Test
	public void aStreamWithoutStatusShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
		// a server that is gone: the status page gets no answer
		String stream = streamServing("");
		server.stop(0);
		server = null;
		Audio362992 activity = launchWith(new String[] { stream, "gone.wav" }, new String[] { "stream", "asset" });

		for (int i = 0; i < 2; i++) {
			// only the first time a lookup runs
			assertEquals(i == 0, trackInfo(activity, 0));
			assertEquals("Radio", shown(R.id.title_text));
			assertEquals("", shown(R.id.shoutcast_text));
			assertEquals("A live stream", shown(R.id.description_text));
			assertEquals(stream, activity.lastHtml);
			ShadowDialog.getLatestDialog().cancel();
		}
	}

	@Test
	public void anUnreadableTrackGivesTheUnableToGetTrackInfoMessage() throws Exception {
		Audio362992 activity = launchWith(new String[] { "http://127.0.0.1/;stream.mp3", "gone.wav" }, new String[] { "stream", "asset" });

		trackInfo(activity, 1);

		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// the progress dialog is gone
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(activity.pendingTask);
	}
}
