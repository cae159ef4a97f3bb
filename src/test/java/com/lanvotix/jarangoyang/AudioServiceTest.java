/*
 * Tests AudioService on Robolectric's shadow media player, where each track lasts the duration
 * media sets and the main looper's clock, moved by idle, drives track ends, scheduled errors and
 * position ticks. setUp binds the service through SoundboardService and records its state,
 * position and error broadcasts. Tests hand it a playlist with handOver, drive it with send, which
 * calls onStartCommand directly and then idles once, and read the results through states, last and
 * positions. states clears the whole record, so it also marks a fresh start for the other two
 * readers.
 */
package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Playlists built with this key count as the same playlist, which decides whether a
	 * replacement keeps playing.
	 */
	private static final String KEY = "Audio213912/playlist_x";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private AudioService service;

	@Before
	public void setUp() {
		// Three seconds per track unless a test sets another duration before building its
		// playlist.
		media(3000);
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// bound as the soundboards bind it
		Intent start = new Intent("com.lanvotix.jarangoyang.soundboard.action.START", null, context, SoundboardService.class)
				.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1);
		SoundboardService bound = Robolectric.buildService(SoundboardService.class, start).create().get();
		// The binder returned for the START intent carries the AudioService that the tests then
		// drive.
		service = (AudioService) ((LocalBinder) bound.onBind(start)).serviceRef.get();
	}

	@Test
	public void playsTheChosenTrackAndObeysPauseStopNextPrevious() {
		Playlist playlist = handOver(KEY, "file", "file", "file");
		send(service.getPlayAction(), 1);
		// The player type set by handOver comes back in the state broadcast.
		assertEquals(1, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification opens the playlist's owner class, given by playlist when it built the
		// tracks.
		assertEquals("com.lanvotix.jarangoyang.Audio213912", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused"), states());
		// play on the paused track resumes it
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Playing"), states());
		send(service.getNextAction(), -1);
		// From index 1, Next moves to 2 and Previous back to 1; each change prepares anew, giving
		// two Preparing and Playing pairs.
		assertSame(playlist.getItem(2), service.getCurrentItem());
		send(service.getPrevAction(), -1);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Stopped"), states());
		// After stop no item is current and the title falls back to the no_track string.
		assertNull(service.getCurrentItem());
		assertEquals(context.getString(R.string.no_track), service.getCurrentTitle());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aTrackEndFollowsTheRepeatMode() {
		// One-second tracks, so each idle(1000) reaches exactly one track end.
		media(1000);
		Playlist playlist = handOver(KEY, "file", "file");
		send(service.getPlayAction(), 0);
		// OFF: the next track follows, and the last one stops
		idle(1000);
		// The first end moved playback from track 0 to track 1.
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		idle(1000);
		// The end of the last track stops playback when repeat is off.
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// Clears the broadcasts so far, so the next check sees only the repeat.
		states();
		idle(1000);
		assertEquals(1, playlist.getCurrentIndex());
		// ONE_TRACK restarts track 1: the index stays and a new Preparing and Playing pair
		// appears.
		assertEquals(Arrays.asList("Preparing", "Playing"), states());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(1000);
		// Under ALL_TRACKS the end of the last track wraps to index 0 and playback continues.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anAssetPlaysFromThePlaylistsFolder() throws IOException {
		// the screens' sounds sit in the screen's asset folder, or else at the top
		String folder = context.getAssets().list("Audio213912").length > 0 ? "Audio213912" : "";
		String name = null;
		// Takes the last .wav in the listing.
		for (String file : context.getAssets().list(folder)) {
			if (file.endsWith(".wav"))
				name = file;
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.key = KEY;
		Playlist playlist = expander.addTracks(new String[] { name }, new String[] { "Sound" }, new String[0], new String[] { "" }).build();
		// Set after build so the service looks the asset up under this folder.
		playlist.folder = folder;
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		// Null means no error broadcast arrived at all.
		assertNull(last(AudioService.BROADCAST_ERROR));
	}

	@Test
	public void anUnplayableTrackSendsAnError() {
		// an asset that is not there, and a stream whose player fails
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			// The error is scheduled 500 ms into every source, so only a track that actually
			// starts playing reaches it.
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			return info;
		});
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.key = KEY;
		service.setPlaylist(expander.addTracks(new String[] { "missing.wav", "http://127.0.0.1:9/live" },
				new String[] { "Missing", "Live" }, new String[0], new String[] { "", "stream" }).build());

		send(service.getPlayAction(), 0);
		assertEquals("Unable to play Missing", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		// The missing asset fails at once, before any looper time passes.
		assertTrue(service.isStopped());

		send(service.getPlayAction(), 1);
		assertTrue(service.isStreaming());
		// The stream plays until 500 ms of looper time fire the scheduled error.
		idle(500);
		assertEquals("Unable to play Live", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isStopped());
	}

	@Test
	public void positionBroadcastsFollowPlaybackAndSeeking() {
		// Five seconds is longer than the 3.5 seconds this test plays, so no track end interferes.
		media(5000);
		handOver(KEY, "file");
		send(service.getPlayAction(), 0);
		idle(1000);
		// Each second of playback yields one position broadcast: 1000, then 2000.
		idle(1000);
		service.seekTo(2500);
		// Zero-time idling runs the seek's completion, which broadcasts 2500.
		idle(0);
		assertEquals(2500, service.getPosition());
		idle(1000);
		send(service.getPauseAction(), -1);
		// While paused, two more seconds add no ticks, which the size check of four confirms.
		idle(2000);
		List<Integer> positions = positions();
		assertEquals(Arrays.asList(1000, 2000, 2500), positions.subList(0, 3));
		// a second on from the seek; the shadow player may take a few ms for the seek itself
		assertEquals(4, positions.size());
		assertTrue(Math.abs(positions.get(3) - 3500) <= 50);
	}

	@Test
	public void aColdPlayIntentLoadsItsPlaylistThenPlaysTheTrack() {
		Intent load = new Intent("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.LOAD")
				.setClassName(context, "com.lanvotix.jarangoyang.Audio213912_PlaylistManager");
		Intent play = new Intent("com.lanvotix.jarangoyang.audio.action.PLAY", null, context, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYER_TYPE, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, KEY)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, load, 0));
		// A new service instance, not the bound one, receiving the play intent as its first start.
		AudioService cold = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
		// The first start it asks for is the playlist load.
		assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());

		AudioService.onPlaylistLoaded(playlist("Audio213913/playlist_y", "file", "file"));
		idle(0);
		// A playlist under another key is ignored by the waiting service.
		assertNull(cold.getPlaylist());
		Playlist loaded = playlist(KEY, "file", "file");
		AudioService.onPlaylistLoaded(loaded);
		idle(0);
		assertTrue(cold.isPlaying());
		// The matching playlist is taken up and track 1, named in the play intent, starts.
		assertSame(loaded.getItem(1), cold.getCurrentItem());
	}

	@Test
	public void aNewVersionOfThePlaylistKeepsPlayingAndAnotherOneStops() {
		handOver(KEY, "file", "file");
		send(service.getPlayAction(), 0);
		Playlist again = playlist(KEY, "file", "file");
		service.setPlaylist(again);
		assertTrue(service.isPlaying());
		// Same key, new object: playback continues and the new playlist carries the Playing state.
		assertEquals(AudioService.PlayerState.Playing, again.playerState);

		service.setPlaylist(playlist("Audio213913/playlist_y", "file"));
		assertTrue(service.isStopped());
		// A different key stops playback and marks the replaced playlist Stopped.
		assertEquals(AudioService.PlayerState.Stopped, again.playerState);
	}

	private static void media(int durationMillis) {
		// Every data source gets this duration and starts at time zero.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
	}

	private Playlist playlist(String key, String... types) {
		String[] files = new String[types.length];
		String[] titles = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			// One track per type, with paths /sdcard/track0.wav and up and titles Track 0 and up.
			files[i] = "/sdcard/track" + i + ".wav";
			titles[i] = "Track " + i;
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.key = key;
		// The activity the service's notification opens.
		expander.ownerClass = "com.lanvotix.jarangoyang.Audio213912";
		return expander.addTracks(files, titles, new String[0], types).build();
	}

	/** Hands the playlist over as the screens do before a play intent. */
	private Playlist handOver(String key, String... types) {
		Playlist playlist = playlist(key, types);
		service.setPlaylist(playlist);
		service.playerType = 1;
		// With autoplay off, setPlaylist alone plays nothing; playback waits for send.
		service.setAutoPlay(false);
		return playlist;
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, service.getClass());
		// -1 means no index extra, as for pause, stop, next and previous.
		if (trackIndex != -1)
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		service.onStartCommand(intent, 0, 1);
		// Runs work the command posted for immediate delivery, such as state broadcasts.
		idle(0);
	}

	private static void idle(long millis) {
		// Moves the looper's clock forward and runs everything that falls due, including player
		// events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction()))
				found = intent;
		}
		return found;
	}

	/** The states broadcast since the last call. */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
		}
		// Clears position and error broadcasts too, so positions after states sees only later
		// ticks.
		broadcasts.clear();
		return states;
	}

	private List<Integer> positions() {
		List<Integer> positions = new ArrayList<Integer>();
		for (Intent intent : broadcasts) {
			if (AudioService.BROADCAST_POSITION_CHANGED.equals(intent.getAction()))
				positions.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
		}
		return positions;
	}
}
