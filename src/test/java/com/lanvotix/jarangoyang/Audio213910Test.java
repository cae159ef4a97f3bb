/*
 * Each test launches Audio213910 through SoundboardScreen, acts on rows or the track-info dialog,
 * and then checks the player, the adapter or the status read from Audio213910_PlaylistManager.
 * JUnit makes a new instance for every test, so the screen field starts fresh, and stopServer runs
 * after each test whether it passed or not.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.info;
import static com.lanvotix.jarangoyang.LaunchedScreen.list;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.LaunchedScreen.text;
import static com.lanvotix.jarangoyang.SoundboardScreen.askTrackInfo;
import static com.lanvotix.jarangoyang.SoundboardScreen.closeInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio213910 started as the launcher starts it, with the services the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio213910Test {

	private final SoundboardScreen<Audio213910> screen = new SoundboardScreen<>(Audio213910.class);

	@After
	public void stopServer() {
		screen.stopServer();
	}

	@Test
	public void opensWithItsTitleAndTheTracksItsManagerExpandsSavedWhenItStops() {
		Activity activity = screen.launch();
		assertEquals("Tones", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(2, adapter.getItemCount());
		assertEquals("Middle tone", adapter.getItem(1).title);
		// Right after launch the status is EXPANDED. It only reads SAVED after the pause, stop and
		// host run below.
		assertEquals(PlaylistStatus.EXPANDED, Audio213910_PlaylistManager.readStatus(activity));

		screen.controller.pause().stop();
		screen.host.run();
		assertEquals(PlaylistStatus.SAVED, Audio213910_PlaylistManager.readStatus(activity));
	}

	@Test
	public void aTapPlaysTheRowAndTrackInfoShowsTheAssetsTagsUnderItsFittedImage() throws Exception {
		Activity activity = screen.launch();
		row(activity, 1).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());

		// the asset's descriptor is known to the host's retriever by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The same openFd offset feeds both the transform and this key, so the metadata added
		// below matches the descriptor the lookup reads.
		String asset = "asset@" + activity.getAssets().openFd("Audio213910/tone_mid.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		askTrackInfo(activity, 1);
		// The title matches the adapter's title for row 1, while artist and year are the values
		// given to the retriever. The empty shoutcast text means an asset has no stream status.
		assertEquals("Middle tone", info(R.id.title_text));
		assertEquals("Artist", info(R.id.artist_text));
		assertEquals("1999", info(R.id.year_text));
		assertEquals("", info(R.id.shoutcast_text));
		assertEquals("A short middle beep.", info(R.id.description_text));
		assertEquals("Listening to Middle tone", text(activity, R.id.track_title));

		// 8:3, at most a quarter of the screen high
		View image = activity.findViewById(R.id.image);
		// With a delta of 1, an image 800 pixels wide must be 299 to 301 pixels high.
		assertEquals(image.getWidth() * 3 / 8.0, image.getHeight(), 1);
		// The extra 0.5 allows for the height being rounded up to whole pixels.
		assertTrue(image.getHeight() <= activity.findViewById(R.id.screen).getHeight() / 4.0 + 0.5);
	}

	@Test
	public void trackInfoShowsAStreamsStatusAndWithNoneItsTitleAndDescriptionAskingNoMore() throws Exception {
		// From this comma list the asserted text takes listeners 3, peak 15, maximum 100, unique 8
		// and bitrate 128. The song after them is appended to the title.
		screen.page = "<html><body>3,1,15,100,8,128,Artist - Song</body></html>";
		screen.storePlaylist("Audio213910");
		Activity activity = screen.launch();
		askTrackInfo(activity, 0);
		assertEquals("Radio\n\nArtist - Song", info(R.id.title_text));
		assertEquals("Online\nListeners: 3 (8 unique)\nPeak listeners: 15\nMaximum listeners: 100\nBitrate: 128 kbps", info(R.id.shoutcast_text));
		closeInfo(activity);

		// With a null page there is no status to show, so the title and description come from the
		// playlist alone.
		screen.page = null;
		// Both lookups must fall back the same way, and the request count below shows that the
		// second one did not fetch the page again.
		for (int i = 0; i < 2; i++) {
			askTrackInfo(activity, 0);
			assertEquals("Radio", info(R.id.title_text));
			assertEquals("A stream.", info(R.id.description_text));
			closeInfo(activity);
		}
		// the page without a status was asked for once
		assertEquals(2, screen.requests);
	}

	@Test
	public void anUnreadableTrackGivesTheUnableToGetTrackInfoMessage() throws Exception {
		screen.storePlaylist("Audio213910");
		// No metadata is registered for row 1's asset here, so the lookup finds nothing and the
		// toast is the result.
		askTrackInfo(screen.launch(), 1);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
