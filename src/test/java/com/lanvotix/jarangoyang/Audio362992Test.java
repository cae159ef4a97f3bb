/*
 * Checks the Audio362992 screen as LaunchedScreen launches it: its title and default rows,
 * playback on a tap, the save on stop, and the track-info dialog for an asset, a stream with a
 * status page, a stream whose server is gone and a track that cannot be read. launchWith writes a
 * saved playlist before launching, so the screen starts from those tracks instead of its own
 * tones. trackInfo long-presses a row, picks its only menu item and waits for the lookup before
 * the dialog fields are read through info.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.info;
import static com.lanvotix.jarangoyang.LaunchedScreen.longPress;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio362992 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio362992Test {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test instance for each test, so every test gets its own screen, host and
	 * page server.
	 */
	private final LaunchedScreen<Audio362992> screen = new LaunchedScreen<>(Audio362992.class, AudioService.class);

	@After
	public void stopServer() {
		// Runs after every test, including failed ones, so a served stream never outlives its
		// test.
		screen.stopServer();
	}

	/** Launches the screen with a saved playlist of these tracks, as an earlier start left it. */
	private Audio362992 launchWith(String[] uris, String[] types) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio362992/playlist_690955_673461_362992";
		// The titles and descriptions are fixed, so whatever URIs are passed, row 0 is Radio and
		// row 1 is Gone.
		Playlist playlist = expander.addTracks(uris, new String[] { "Radio", "Gone" }, new String[] { "A live stream", "No such sound" }, types).build();
		// Saved under the name the screen reads at launch, so the launched screen shows these two
		// rows rather than its Low and Middle tones.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio362992_playlist.json");
		return screen.launch();
	}

	/** Picks track info in the row's context menu and waits for the lookup; false when none ran. */
	private static boolean trackInfo(Audio362992 activity, int position) throws Exception {
		ContextMenuBuilder menu = longPress(activity, position);
		// The row menu must hold exactly one item, so index 0 is always track info.
		assertEquals(1, menu.size());
		activity.onContextItemSelected(menu.getItem(0));
		// pendingTask is null when selecting the item started no lookup, as on the second pass
		// over a stream whose URI already failed.
		TrackInfoTask<?> lookup = activity.pendingTask;
		if (lookup != null)
			lookup.get();
		// Idling runs the step that shows the dialog and clears pendingTask, which the tests check
		// afterwards.
		ShadowLooper.idleMainLooper();
		return lookup != null;
	}

	@Test
	public void opensWithItsTitleAndTheTracksItsManagerExpandsAndSavesThemWhenItStops() {
		Audio362992 activity = screen.launch();
		assertEquals("Tone player", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Low tone", adapter.getItem(0).title);
		assertEquals("Middle tone", adapter.getItem(1).title);
		assertEquals(PlaylistStatus.SAVED, Audio362992_PlaylistManager.readStatus(activity));

		// Deleting the file first shows that the stop, not the launch, writes it again.
		assertTrue(activity.getFileStreamPath("Audio362992_playlist.json").delete());
		screen.controller.pause().stop();
		// The save only happens once host.run delivers the service start that pausing and stopping
		// asked for.
		screen.host.run();
		assertTrue(activity.getFileStreamPath("Audio362992_playlist.json").exists());
	}

	@Test
	public void aTapPlaysTheRow() {
		Audio362992 activity = screen.launch();
		row(activity, 1).performClick();
		// The tap only requests playback; host.run delivers that start to the running service.
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// every descriptor the screen opens is the asset that has these tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The key the transform returns, so the tags below are found for any descriptor the screen
		// opens.
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Audio362992 activity = screen.launch();

		trackInfo(activity, 0);

		assertEquals("Low tone", info(R.id.title_text));
		assertEquals("Tone maker", info(R.id.artist_text));
		// No album tag was added, so the field shows empty text.
		assertEquals("", info(R.id.album_text));
		assertEquals("2001", info(R.id.year_text));
		assertEquals("A short low beep.", info(R.id.description_text));
		assertNull(activity.pendingTask);
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatus() throws Exception {
		// The status page the stream's server answers with; the text after its last comma is shown
		// under the track title after a blank line.
		screen.page = "<html><body>3,1,15,100,8,128,Artist - Song</body></html>";
		String stream = screen.serveStream();
		Audio362992 activity = launchWith(new String[] { stream, "gone.wav" }, new String[] { "stream", "asset" });

		trackInfo(activity, 0);

		assertEquals("Radio\n\nArtist - Song", info(R.id.title_text));
		assertEquals("Online\nListeners: 3 (8 unique)\nPeak listeners: 15\nMaximum listeners: 100\nBitrate: 128 kbps", info(R.id.shoutcast_text));
		assertEquals("A live stream", info(R.id.description_text));
	}

	@Test
	public void aStreamWithoutStatusShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
		// a server that is gone: the status page gets no answer
		String stream = screen.serveStream();
		// Stopping at once leaves the saved stream URL with nothing behind it.
		screen.stopServer();
		Audio362992 activity = launchWith(new String[] { stream, "gone.wav" }, new String[] { "stream", "asset" });

		for (int i = 0; i < 2; i++) {
			// only the first time a lookup runs
			assertEquals(i == 0, trackInfo(activity, 0));
			assertEquals("Radio", info(R.id.title_text));
			assertEquals("", info(R.id.shoutcast_text));
			assertEquals("A live stream", info(R.id.description_text));
			// The remembered URI is why the second pass skips the lookup yet still shows title and
			// description.
			assertEquals(stream, activity.lastFailedUri);
			// Cancelling lets the next pass read a freshly opened dialog.
			ShadowDialog.getLatestDialog().cancel();
		}
	}

	@Test
	public void anUnreadableTrackGivesTheUnableToGetTrackInfoMessage() throws Exception {
		Audio362992 activity = launchWith(new String[] { "http://127.0.0.1/;stream.mp3", "gone.wav" }, new String[] { "stream", "asset" });

		// Row 1 is the asset gone.wav; the stream at row 0 is never looked up.
		trackInfo(activity, 1);

		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// the progress dialog is gone
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(activity.pendingTask);
	}
}
