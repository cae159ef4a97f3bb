/*
 * Checks Audio213994 through SoundboardScreen: its launch, a row tap and the saved status once the
 * screen stops, then the track-info dialog for a stream and for asset tracks. askTrackInfo opens
 * the dialog for a row, info reads its fields, and closeInfo runs before the next request.
 * storePlaylist saves a list for the named screen before launch, and the track-info tests use its
 * rows 0 to 2.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.info;
import static com.lanvotix.jarangoyang.LaunchedScreen.list;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.SoundboardScreen.askTrackInfo;
import static com.lanvotix.jarangoyang.SoundboardScreen.closeInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio213994 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213994Test {

	private final SoundboardScreen<Audio213994> screen = new SoundboardScreen<>(Audio213994.class);

	@After
	public void stopServer() {
		screen.stopServer();
	}

	@Test
	public void opensWithItsTitleAndTheTracksItsManagerExpandsSavedWhenItStopsAndATapPlaysARow() {
		Activity activity = screen.launch();
		assertEquals("Beeps", activity.getTitle().toString());
		assertEquals("Middle tone", ((PlaylistAdapter) list(activity).getAdapter()).getItem(1).title);
		row(activity, 1).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());

		// Pausing and then stopping the controller has the list saved, which readStatus reports as
		// SAVED after host.run.
		screen.controller.pause().stop();
		screen.host.run();
		assertEquals(PlaylistStatus.SAVED, Audio213994_PlaylistManager.readStatus(activity));
	}

	@Test
	public void trackInfoShowsAStreamsStatusAndWithNoneItsTitleAndDescriptionAskingNoMore() throws Exception {
		// As the expected text shows, a second field of 0 gives Offline and the empty last field
		// adds no song line.
		screen.page = "<html><body>0,0,4,50,2,64,</body></html>";
		screen.storePlaylist("Audio213994");
		Activity activity = screen.launch();
		askTrackInfo(activity, 0);
		assertEquals("Radio", info(R.id.title_text));
		assertEquals("Offline\nListeners: 0 (2 unique)\nPeak listeners: 4\nMaximum listeners: 50\nBitrate: 64 kbps", info(R.id.shoutcast_text));
		closeInfo(activity);

		// With no page the lookup fails; requests ends at 2, the good lookup and the first failed
		// one, because the repeated ask sends nothing.
		screen.page = null;
		for (int i = 0; i < 2; i++) {
			askTrackInfo(activity, 0);
			assertEquals("", info(R.id.shoutcast_text));
			assertEquals("A stream.", info(R.id.description_text));
			closeInfo(activity);
		}
		assertEquals(2, screen.requests);
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndForAnUnreadableTrackTheMessage() throws Exception {
		screen.storePlaylist("Audio213994");
		Activity activity = screen.launch();
		// Asset descriptors turn into "asset@" plus their offset, so the key built from
		// tone_low.wav's start offset tags that asset alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String asset = "asset@" + activity.getAssets().openFd("Audio213994/tone_low.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		askTrackInfo(activity, 2);
		assertEquals("Low", info(R.id.title_text));
		assertEquals("Album", info(R.id.album_text));
		assertEquals("", info(R.id.artist_text));
		assertEquals("A beep.", info(R.id.description_text));
		closeInfo(activity);

		// Row 1 yields no info, and a toast appears in place of the dialog.
		askTrackInfo(activity, 1);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
