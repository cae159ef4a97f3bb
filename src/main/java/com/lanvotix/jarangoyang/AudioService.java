/*
 * Plays a playlist in a service that is both started and bound: screens bind through LocalBinder
 * and hand over a Playlist, while play, pause, stop, next and previous arrive as start intents. A
 * play intent for a playlist the service does not hold saves its id and track index and registers
 * the service as waitingService. It then waits until a playlist manager, on its own thread, passes
 * the loaded playlist through onPlaylistLoaded or onPlaylistExpanded; the handler moves it to the
 * main thread. playTrack prepares a fresh MediaPlayer asynchronously, onPrepared starts it, and
 * setState copies every change into the playlist and out as broadcasts.
 */
package com.lanvotix.jarangoyang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer and reports its state by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state before any
	 * track has played.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.lanvotix.jarangoyang.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.lanvotix.jarangoyang.audio.action.PAUSE";
	static final String ACTION_STOP = "com.lanvotix.jarangoyang.audio.action.STOP";
	static final String ACTION_NEXT = "com.lanvotix.jarangoyang.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.lanvotix.jarangoyang.audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = "com.lanvotix.jarangoyang.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.lanvotix.jarangoyang.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.lanvotix.jarangoyang.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lanvotix.jarangoyang.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = "com.lanvotix.jarangoyang.extra.TITLE";
	static final String BROADCAST_STATE_CHANGED = "com.lanvotix.jarangoyang.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.lanvotix.jarangoyang.broadcast.ERROR";
	static final String EXTRA_STATE = "com.lanvotix.jarangoyang.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.lanvotix.jarangoyang.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.lanvotix.jarangoyang.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.lanvotix.jarangoyang.extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * How often positionUpdater broadcasts the position while playing.
	 */
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	/**
	 * The playlist a manager last loaded or expanded, kept for a service that a play intent
	 * started without a playlist.
	 */
	private static volatile Playlist managedPlaylist;
	/** The service waiting for a manager to load the playlist of a play intent. */
	private static volatile AudioService waitingService;

	/** Called by the playlist managers on their worker threads. */
	static void onPlaylistLoaded(Playlist playlist) {
		// Kept even when no service waits, so a play intent arriving later can still take it
		// through takePlaylist.
		managedPlaylist = playlist;
		offer(playlist);
	}

	/** Called by the playlist managers on their worker threads with the playlist they expanded. */
	static void onPlaylistExpanded(Playlist playlist) {
		managedPlaylist = playlist;
		offer(playlist);
	}

	private static void offer(final Playlist playlist) {
		// Read once into a local, as the main thread may clear the field in the meantime.
		final AudioService service = waitingService;
		if (service != null) {
			// takePlaylist changes player state, so it is posted to the main looper instead of
			// running on the manager's thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(playlist);
				}
			});
		}
	}

	/** The screen kind that handed over the playlist; sent back with each state broadcast. */
	public int playerType;

	/**
	 * Bound to the main looper, so position updates and playlists posted from other threads run on
	 * the thread that drives the player.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private MediaPlayer player;
	/** The track loaded in the player; null while stopped. */
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private boolean autoPlay;
	/**
	 * Set by a play intent for a playlist not yet held; takePlaylist accepts only a playlist with
	 * this id and then clears it.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every second; setState cancels it on every change and reposts it only
			// for Playing.
			sendPosition(getPosition());
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist from API 26, and CHANNEL_ID must exist before
		// buildNotification uses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and only returns.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Keeps the previous player type when the intent carries none.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// -1 means the playlist's order has no next track; the current track then keeps
			// playing.
			int next = nextIndex();
			if (next != -1)
				playTrack(next);
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			// the first track stays selected and starts again
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		}
		// The system does not restart the service after killing it; playback needs a new play
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Clears the slot only if it still holds this service, so another waiting service is kept.
		if (waitingService == this)
			waitingService = null;
		// Stops the self-reposting position updates, which would otherwise keep running after the
		// service is gone.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * A playlist with another id stops the track of the one it replaces; a new version of the
	 * same playlist keeps it playing. Either way the playlist's state slot shows the player's
	 * state from now on.
	 */
	public void setPlaylist(Playlist playlist) {
		// Stopping releases the player, clears the track and calls stopSelf; a same-id playlist
		// skips all of this.
		if (this.playlist != null && !this.playlist.isSamePlaylist(playlist))
			stop();
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the current state at once, as setState writes only to the
			// playlist held when the state changes.
			playlist.playerState = state;
			// Consumed once, so only the first playlist handed over after a pending play intent
			// starts by itself.
			if (autoPlay) {
				autoPlay = false;
				playTrack(playlist.getCurrentIndex());
			}
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Whether the next playlist handed over starts its current track by itself. A play intent
	 * for a playlist the service does not hold sets it, so the playlist the manager loads starts
	 * at the intent's track; the screens clear it, as their playlists wait for a play intent.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** The track comes over the network rather than from the assets or a file. */
	public boolean isStreaming() {
		// URL items are played from the network as well, though they can also be cached; only
		// assets and files are local.
		return currentItem != null && (currentItem.source == AudioItem.Source.URL || currentItem.source.isStream());
	}

	/** A track is loaded, playing or paused or about to play. */
	public boolean isActive() {
		return currentItem != null;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getCurrentTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	/** In ms; -1 while no prepared track is loaded. */
	public int getPosition() {
		// Only Playing and Paused follow onPrepared, so the player's getters are called on a
		// prepared player only.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 while no prepared track is loaded. */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			// Broadcasts the target at once instead of waiting up to a second for positionUpdater.
			sendPosition(position);
		}
	}

	/** The mode belongs to the playlist; a service without one has nothing to repeat. */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays TRACK_INDEX of the playlist, or resumes it when that track is paused. For a playlist
	 * the service does not hold (the play intent of a finished download) the intent's load
	 * intent makes the playlist manager load it, and the track plays once it is loaded.
	 */
	private void play(Intent intent) {
		// -1 when the intent names no track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only an intent naming a different playlist id takes the waiting path; without an id the
		// held playlist is used.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			pendingPlaylistId = id;
			pendingTrackIndex = index;
			autoPlay = true;
			waitingService = this;
			// The manager may have loaded this playlist before the intent came; takePlaylist then
			// takes it at once and clears pendingPlaylistId.
			takePlaylist(managedPlaylist);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Skipped when takePlaylist already took the playlist, so no second load is requested.
			if (pendingPlaylistId != null && loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The load cannot be started; the title comes from the intent, as no item is
					// loaded yet.
					sendError(getString(R.string.unable_to_play_track, intent.getStringExtra(EXTRA_TITLE)));
				}
			}
			return;
		}
		// A paused track resumes only if the intent names its index: e.g. paused at track 2, index
		// 2 resumes it, while -1 or 3 starts a track anew.
		if (playlist == null)
			return;
		// with no track chosen the first one plays
		if (isPaused() && index == playlist.getCurrentIndex())
			start();
		else
			playTrack(Math.max(index, 0));
	}

	/** Runs on the main thread with a playlist a manager loaded. */
	private void takePlaylist(Playlist loaded) {
		// Ignores a playlist with another id, and any playlist when nothing is pending, so an
		// unrelated manager load never replaces the held one.
		if (loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
			return;
		pendingPlaylistId = null;
		if (waitingService == this)
			waitingService = null;
		// Set before setPlaylist, whose autoPlay path plays playlist.getCurrentIndex().
		loaded.setCurrentIndex(pendingTrackIndex);
		setPlaylist(loaded);
	}

	/**
	 * Loads the track into a new player and prepares it asynchronously: an asset through its
	 * file descriptor, a file or url by its path.
	 */
	private void playTrack(int index) {
		// When there is no playlist or getItem gives null, the current track and state stay as
		// they are.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		// Each track gets a new player; the old one is released first so two never play at once.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset names are relative to the playlist's folder: e.g. folder "songs" and uri
				// "a.mp3" open "songs/a.mp3", while an empty folder opens "a.mp3".
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is the caller's to close, and setDataSource has already taken
					// it.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			// A source that cannot be opened stops the service and broadcasts the error instead of
			// entering Preparing.
			fail();
			return;
		}
		// Preparing neither starts nor leaves the foreground, so the notification stays while one
		// track follows another.
		setState(PlayerState.Preparing);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
	}

	private void start() {
		// Called only on a prepared player: from onPrepared, or to resume a paused track.
		player.start();
		setState(PlayerState.Playing);
	}

	private void pause() {
		// Pausing while preparing or stopped is ignored.
		if (isPlaying()) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		// stopSelf ends the started state; a screen still bound keeps the service alive until it
		// unbinds.
		releasePlayer();
		currentItem = null;
		setState(PlayerState.Stopped);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
		stopSelf();
	}

	/** The track after the current one in the playlist's order of play, or -1. */
	private int nextIndex() {
		return playlist != null ? playlist.nextIndex() : -1;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK replays the same index; other modes ask the playlist, whose -1 ends playback
		// and the service.
		int index = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? playlist.getCurrentIndex() : nextIndex();
		if (index != -1)
			playTrack(index);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** The current track cannot be played: the player stops and tells why. */
	private void fail() {
		// The title is read before stop clears currentItem.
		String message = getString(R.string.unable_to_play_track, currentItem.title);
		stop();
		sendError(message);
	}

	private void sendError(String message) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR)
				.putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void sendPosition(int position) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
				.putExtra(EXTRA_SEEK_POSITION, position));
	}

	/**
	 * Records and broadcasts the state; while playing, the position is broadcast every second
	 * and the service is in the foreground with its notification.
	 */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// Removed first, so no change of state ever leaves two position updaters queued.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlayerState.Playing) {
			handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
			// The first update comes one second after playback starts.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != PlayerState.Preparing) {
			// Paused and Stopped leave the foreground and, through the true argument, remove the
			// notification.
			stopForeground(true);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	/** A tap opens the screen the playlist belongs to, which then knows it was not launched anew. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getCurrentTitle())
				.setContentText(playlist.title)
				.setOngoing(true);
		if (playlist.ownerClass != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras for each new notification.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Nulled so that a second releasePlayer call does nothing.
			player = null;
		}
	}
}
