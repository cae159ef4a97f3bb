/*
 * Tests Audio307849, which pairs the track list with a player bar, through a LaunchedScreen bound
 * to AudioService. Bar buttons are pressed with click, which also runs the host so the service
 * acts before any check, and track info is opened with trackInfo, which waits for the lookup and
 * idles the main looper. serviceHolds replaces the service's playlist before launch so a test can
 * choose track files, titles and types. tearDown stops the server and destroys the screens after
 * every test.
 */
package com.lanvotix.jarangoyang;

import static com.lanvotix.jarangoyang.LaunchedScreen.info;
import static com.lanvotix.jarangoyang.LaunchedScreen.longPress;
import static com.lanvotix.jarangoyang.LaunchedScreen.optionsMenu;
import static com.lanvotix.jarangoyang.LaunchedScreen.row;
import static com.lanvotix.jarangoyang.LaunchedScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Audio307849, the player, started as the launcher starts it, with the service the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio307849Test {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Not final, because the mode test replaces it with a new screen and service to check what a
	 * restart keeps.
	 */
	private LaunchedScreen<Audio307849> screen = new LaunchedScreen<>(Audio307849.class, AudioService.class);

	/** The screens go away, so no animation of their views runs on into the next test. */
	@After
	public void tearDown() {
		screen.stopServer();
		screen.destroyScreens();
	}

	/**
	 * Every bar click is followed by host.run so the player state has settled before it is
	 * checked.
	 */
	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		screen.host.run();
	}

	/** Track info from a row's context menu, its lookup let finish; Robolectric prepares a dialog only as it creates it. */
	private static void trackInfo(Audio307849 activity, int position) throws Exception {
		// Dialog 2 is removed first so the next request creates it afresh and shows the new row's
		// info.
		activity.removeDialog(2);
		// Item 0 of the row's long-press menu is the track-info entry.
		activity.onContextItemSelected(longPress(activity, position).getItem(0));
		if (activity.pendingTask != null)
			activity.pendingTask.get();
		ShadowLooper.idleMainLooper();
	}

	/** The service holds a version of the screen's playlist with these tracks, as after an expand. */
	private void serviceHolds(String[] files, String[] titles, String[] types) {
		// The key is set to the one the screen's own playlist uses, so the screen takes this list
		// as its own.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio307849/playlist_690955_673461_307849";
		// titles is passed twice, so each description equals its title, as the failure checks show
		// with "Radio" and "Gone".
		screen.player.setPlaylist(expander.addTracks(files, titles, titles, types).build());
	}

	@Test
	public void opensWithItsTitleItsTracksAndThePlayerBarPlayingTheFirst() {
		Audio307849 activity = screen.launch();
		assertEquals("Audio", activity.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("High tone", adapter.getItem(2).title);
		assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
		for (int id : new int[] { R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar })
			assertNotNull(activity.findViewById(id));
		assertTrue(screen.player.isPlaying());
		assertEquals("Low tone", text(activity, R.id.track_title));
		assertEquals("0:01", text(activity, R.id.time_total));
		// While the first track plays, the play button is hidden; a pause or stop shows it again.
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTapPlaysTheRowAndTheBarPlaysPausesStopsStepsAndSeeks() {
		// Every source reports a 60000 ms length, so the bar has room to be dragged to 30000.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Audio307849 activity = screen.launch();
		row(activity, 1).performClick();
		screen.host.run();
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", text(activity, R.id.track_title));

		click(activity, R.id.pause);
		assertTrue(screen.player.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(activity, R.id.play);
		assertTrue(screen.player.isPlaying());
		assertEquals("Middle tone", screen.player.getCurrentTitle());

		// the seek bar follows the position, and a drag moves it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(activity, R.id.time_current));
		// Calling the listener with fromUser true stands for a drag: 30000 ms becomes player
		// position 30000 and "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(30000, screen.player.getPosition());
		assertEquals("0:30", text(activity, R.id.time_current));

		click(activity, R.id.next);
		assertEquals("High tone", text(activity, R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("Middle tone", screen.player.getCurrentTitle());
		click(activity, R.id.stop);
		assertTrue(screen.player.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theIndicatorsAndTheMenuSwitchTheModesWhichNextFollowsAndARestartKeeps() {
		Audio307849 activity = screen.launch();
		// The first repeat tap gives ONE_TRACK with a toast, the second ALL_TRACKS.
		click(activity, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		click(activity, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
		// repeating all, next after the last track is the first
		activity.onItemClick(2);
		screen.host.run();
		click(activity, R.id.next);
		assertEquals("Low tone", screen.player.getCurrentTitle());

		// shuffled, next follows the shuffled order, which gives every track before it repeats one
		click(activity, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getShuffleMode());
		Set<String> heard = new HashSet<String>();
		for (int i = 0; i < 3; i++) {
			// nextIndex is read before each click so each step is checked against the shuffled
			// order; three steps over three tracks must give three titles.
			int next = screen.player.getPlaylist().nextIndex();
			click(activity, R.id.next);
			assertEquals(next, screen.player.getPlaylist().getCurrentIndex());
			heard.add(screen.player.getCurrentTitle());
		}
		assertEquals(3, heard.size());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player.getShuffleMode());
		int current = screen.player.getPlaylist().getCurrentIndex();
		click(activity, R.id.next);
		// Sequential again, next is the current index plus one modulo 3, for example 2 goes to 0.
		assertEquals((current + 1) % 3, screen.player.getPlaylist().getCurrentIndex());
		// These modes, set last, are the ones the restart must bring back.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);

		// a restart with a new service: the modes come back from the screen's preferences
		screen.controller.pause().stop().destroy();
		screen = new LaunchedScreen<>(Audio307849.class, AudioService.class);
		activity = screen.launch();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getShuffleMode());
		MenuBuilder menu = optionsMenu(activity);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoGivesAnAssetsTagsAndAStreamsStatusAndAsksNoMoreForAStreamThatFailed() throws Exception {
		// The assertions read this page as 3 listeners, online, peak 15, maximum 100, 8 unique and
		// 128 kbps, with the song "Artist - Song" added to the title after a blank line.
		screen.page = "<html><body>3,1,15,100,8,128,Artist - Song</body></html>";
		String stream = screen.serveStream();
		serviceHolds(new String[] { "tone_low.wav", stream }, new String[] { "Low tone", "Radio" }, new String[] { "asset", "stream" });
		// every asset's descriptor reads as one tagged source
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Artist and year are tagged but album is not, so the album field shows empty.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audio307849 activity = screen.launch();

		trackInfo(activity, 0);
		assertEquals("Low tone", info(R.id.title_text));
		assertEquals("Tone Maker", info(R.id.artist_text));
		assertEquals("", info(R.id.album_text));
		assertEquals("1999", info(R.id.year_text));

		trackInfo(activity, 1);
		assertEquals("Radio\n\nArtist - Song", info(R.id.title_text));
		assertEquals("Online\nListeners: 3 (8 unique)\nPeak listeners: 15\nMaximum listeners: 100\nBitrate: 128 kbps", info(R.id.shoutcast_text));

		// nothing found: the title and description alone; the failed stream is not asked again
		screen.page = "<html><body>Server busy</body></html>";
		for (int i = 0; i < 2; i++) {
			trackInfo(activity, 1);
			// requests stays at 2, the good lookup and the busy page's one failed lookup; the
			// second pass sends nothing.
			assertEquals(2, screen.requests);
			assertEquals("Radio", info(R.id.title_text));
			assertEquals("Radio", info(R.id.description_text));
			assertEquals("", info(R.id.shoutcast_text));
		}
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTheTitleAndDescriptionAlone() throws Exception {
		serviceHolds(new String[] { "tone_low.wav", "gone.wav" }, new String[] { "Low tone", "Gone" }, new String[] { "asset", "asset" });
		Audio307849 activity = screen.launch();
		// gone.wav's info falls back to the title and description, with the artist empty.
		trackInfo(activity, 1);
		assertEquals("Gone", info(R.id.title_text));
		assertEquals("Gone", info(R.id.description_text));
		assertEquals("", info(R.id.artist_text));
	}

	@Test
	public void aLongPressSetsEachSoundAfterTheSettingsAndStoragePermissionSteps() {
		screen.setEachSoundAfterTheSettingsAndStoragePermissionSteps(1, 4);
	}

	@Test
	public void recreatedItKeepsThePlaybackTheNowPlayingTextAndTheOpenInfoDialog() throws Exception {
		Audio307849 activity = screen.launch();
		activity.onItemClick(2);
		screen.host.run();
		// Row 2 plays while row 1's info is opened, so after recreate the dialog and the bar are
		// checked apart.
		trackInfo(activity, 1);
		assertEquals("Middle tone", info(R.id.title_text));

		// After recreate the info dialog still shows row 1, and the bar still names the playing
		// row 2.
		activity = screen.recreate();
		assertEquals("A short middle beep.", info(R.id.description_text));
		assertTrue(screen.player.isPlaying());
		assertEquals("High tone", text(activity, R.id.track_title));
	}
}
