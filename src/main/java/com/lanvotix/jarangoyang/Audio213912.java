/*
 * Shows a list of audio tracks and drives playback through a bound player service, with a cache
 * service tracking per-track download state. The playlist is either built in-process from resource
 * arrays or, when those need expanding, loaded, expanded and saved by a playlist manager service
 * that hands results back through a static slot and local broadcasts. PlaylistManagerReceiver
 * swaps the new playlist in and syncs it to the player service before the list redraws. onStart
 * binds the player and registers the receivers, and onStop undoes both. Row taps and context-menu
 * choices become intents to the player, cache or ringtone services, and ringtone choices first
 * pass write-settings and storage permission steps.
 */
package com.lanvotix.jarangoyang;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the adapter's track-select and context-menu listener, since refreshList
 * passes itself for both when it creates the PlaylistAdapter.
 */
public class Audio213912 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
	 * be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Reacts to player broadcasts only while the service is playing this screen's playlist. State
	 * changes redraw every row, position updates move the seek bar and time text, and error
	 * broadcasts replace the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Without this guard, broadcasts about a playlist from another screen would redraw
			// this list and move this seek bar.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED".equals(action)) {
				final String stateCode = intent.getStringExtra("com.lanvotix.jarangoyang.extra.STATE");
				int type = intent.getIntExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);
				// The whole list is redrawn because each row takes its playing or paused look from
				// the playlist's shared player state, not from a single row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra gives 0, which puts the seek bar at its start and the time
					// text at the formatted zero position.
					int position = intent.getIntExtra("com.lanvotix.jarangoyang.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lanvotix.jarangoyang.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// setStatusText also keeps the message in statusText, so onSaveInstanceState
					// can restore it after recreation.
					setStatusText(errorMessage);
				}
			}
		}
	}
	private AudioServiceReceiver audioReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lanvotix.jarangoyang.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load falls back to expanding, and an expanding error stops the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updatePlayer must be computed before playlist is replaced, because isSamePlaylist
				// compares the service's playlist with the one this screen showed until now.
				boolean updatePlayer = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read before the swap, so the new playlist takes the user's current
				// repeat and shuffle settings rather than the ones stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through a static slot rather than in the intent.
				// A null slot leaves the current playlist and list untouched.
				Playlist newPlaylist = Audio213912_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service sync runs before refreshList, so the current index and player
					// state are already copied when the adapter redraws its rows.
					syncServicePlaylist(playlist);
					refreshList();
					// Saving right after a load writes the playlist with the repeat and shuffle
					// modes just applied.
					savePlaylist();
					// updatePlayer is true only when the service had no playlist or had this
					// screen's playlist, so a service playing another screen's list is not
					// redirected.
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the tracks are expanded from the resource arrays
				// instead; that result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio213912_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				Audio213912.this.hideRefreshAction();
			}
			else if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra holds a PlaylistStatus constant name. Enum valueOf throws
				// IllegalArgumentException for a name that is not a constant.
				String status = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						// Only an expanding error changes the screen, by stopping the refresh
						// progress that expandPlaylist started.
						case ERROR_EXPANDING:
							Audio213912.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's entries for each track with the files on disk and with the
	 * player's state, off the UI thread. It reads everything through its activity field, which has
	 * to be set before execute. The result is true when any entry changed, and onPostExecute then
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio213912 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean listItemChanged = false;
			// Both a playlist and a bound cache service are needed; with either missing no entry
			// is touched and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When downloadingEnabled is false every fileExists test below is false, so
				// flagged entries lose their flag and DOWNLOADED entries drop to NONE.
				boolean downloadingEnabled = CacheSettings.canUseStorage();
				boolean streamingEnabled = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					// The service's current track only counts when the service holds this
					// playlist; otherwise AudioItem.empty() takes its place in the matches test.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack;
					if (samePlaylist)
						playingTrack = activity.audioService.getCurrentItem();
					else
						playingTrack = AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						// Cancellation is checked once per track, so cancel(true) in onStop ends
						// the loop at the next track.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(playingTrack);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem entry = activity.audioCacheService.getItem(uri);
								if (entry.flagged) { // a locked item whose cached file is gone gets unlocked
									// A file counts as present only when downloads are allowed,
									// the entry has a non-empty file name, and the path from
									// getItemPath exists on disk.
									boolean fileExists = (downloadingEnabled && activity.audioCacheService != null
											&& entry.fileName != null && entry.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(entry.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										listItemChanged = true;
									}
								} else if (entry.status == CacheItem.CacheItemStatus.DOWNLOADED) { // not locked, verify the file still exists
									boolean fileExists = (downloadingEnabled && activity.audioCacheService != null
											&& entry.fileName != null && entry.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(entry.fileName)).exists());
									// A downloaded, unflagged entry with its file gets flagged;
									// without its file it is reset to NONE. Both cases count as a
									// change, so the list redraws either way.
									if (fileExists)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									listItemChanged = true;
								}

								CacheItem.CacheItemStatus status = entry.status;
								// A queued entry starts downloading only when the queue is enabled
								// and the track is cacheable and not a stream.
								if (streamingEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isCacheable() && !item.source.isStream())
										activity.audioCacheService.download(item.uri);
								} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
										&& (!samePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									listItemChanged = true;
								}
							}
							if (samePlaylist && isCurrentTrack) {
								// the current track takes the player's state
								CacheItem.CacheItemStatus status;
								// When the player is neither playing nor paused, the current track
								// keeps the status left by the steps above.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										status = CacheItem.CacheItemStatus.STREAMING;
									else
										status = CacheItem.CacheItemStatus.PLAYING;
									activity.audioCacheService.setItemStatus(uri, status);
									listItemChanged = true;
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.CacheItemStatus.PAUSED;
									activity.audioCacheService.setItemStatus(uri, status);
									listItemChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run, and playback statuses are
					// left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem entry = activity.audioCacheService.getItem(uri);
								if (entry.flagged) { // a locked item whose cached file is gone gets unlocked
									boolean fileExists = (downloadingEnabled && activity.audioCacheService != null
											&& entry.fileName != null && entry.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(entry.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(uri, false);
										listItemChanged = true;
									}
								} else if (entry.status == CacheItem.CacheItemStatus.DOWNLOADED) { // not locked, verify the file still exists
									boolean fileExists = (downloadingEnabled && activity.audioCacheService != null
											&& entry.fileName != null && entry.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(entry.fileName)).exists());
									if (fileExists)
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
									listItemChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(listItemChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean listItemChanged = (Boolean)result;
			// isCancelled is checked again here because the task may be cancelled after
			// doInBackground returned; the redraw itself runs on the UI thread.
			if (!isCancelled() && listItemChanged.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when playerConnection connects and cleared in onDestroy. It is null before binding,
	 * which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; download, delete and cancel actions fall back to starting the
	 * cache service by intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text for the track-info dialog (id 2). onSaveInstanceState
	 * writes them to the bundle and onCreate reads them back, so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is in progress. onCreate treats a restored value as a
	 * recreation during a lookup.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Volatile, so a value written on another thread is seen when isNewUri reads it on the UI
	 * thread.
	 */
	volatile String lastFailedUri;
	/**
	 * True when the resource arrays need expanding by the playlist manager. Loading, saving,
	 * onRestart reloads and the refresh menu item then go through the manager.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	/**
	 * onPause clears this and onRetainCustomNonConfigurationInstance, which runs only on a
	 * configuration change, sets it afterwards. onDestroy therefore sees true only when the
	 * activity is being recreated.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the progress once it does.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item, and it is saved with the
	 * instance state.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi pendingLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 until onCreate picks the default station label, which share text falls back to.
	 */
	int labelId = -1;
	/**
	 * -1 means no ringtone request is pending; pendingTrackPosition then holds a row position, also
	 * -1 when empty.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareOnActionBar = false;

	/**
	 * serviceBindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds whenever a bind was requested, even before it connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean statusBlinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * The display rotation at creation. onPause compares it with the current rotation to tell a
	 * rotation apart from leaving the screen.
	 */
	private int initialRotation = -1;
	/**
	 * The row to play once the service connects, taken from the "AutoPlayTrack" extra on a fresh
	 * start; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Reconciles this screen's playlist with the service's playlist when the player binds, then
	 * performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			// The service is reached through the binder's serviceRef; if get() gives null, the
			// null check below skips the rest.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist with auto-play off, so nothing starts until
				// a track is chosen.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					// When the service holds this same playlist, its instance is adopted so the
					// current index and state match what is playing. A service holding another
					// playlist is left alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit auto-play row wins over starting at row 0. Both requests are cleared
				// so a later rebind in onStart does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The current file is set before loadCache, so the cache service knows its file before
			// it loads the entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadCache("Audio213912_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// pendingLoader is dropped with the connection.
			pendingLoader = null;
		}
	};
	/**
	 * Each run flips the time text between visible and invisible, so repeated runs make it blink.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (statusBlinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Polls the player once and re-posts itself 1000 ms later only while playing. It stops by
	 * itself when playback stops, when audioService becomes null in onDestroy, or when onStop
	 * nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					seekBar.setProgress(position);
					String pos;
					// -1 means the player reports no position, and the text then shows "0:00"
					// while the seek bar still takes the raw value.
					if (position != -1) {
						pos = TimeFormatter.format(position);
					} else {
						pos = "0:00";
					}
					setCurrentTimeText(pos);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line, e.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)",
	 * followed by the uri if it is shareable; without a title only the uri is used. With neither
	 * the text is empty, and the caller shares the station label.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				String text = name;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Without an artist the parentheses start with the album: album "B", year "2001"
				// give "Song (B, 2001)", and year alone gives "Song (2001)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear)
								text += ", " + year;
						} else {
							if (hasYear)
								text += year;
						}
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text = text + item.uri;
				}
				description = text;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					description = item.uri;
			}
		}
		// A non-empty result is wrapped in the listening_to string, so callers can test for an
		// empty string to choose their own fallback.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio213912_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Soundboard"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	private static String getAnalyticsEventName() {
		// Gives "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestSettingsPermission uses for the system write-settings
		// screen. If writing is now allowed, the stored ringtone request continues to the storage
		// permission step; otherwise both pending values are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1)
					requestRingtonePermission(pendingRequestCode, pendingTrackPosition);
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it moves to the previous track itself.
				// Otherwise only the list selection moves back and the rows redraw, and without a
				// playlist a toast is shown.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					// The move is reported as MANUAL, unlike a move at the end of a track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Context menu items carry the row position as their item id and the action as their group id,
	 * matching the items onCreateTrackContextMenu adds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the item id is the position of the row in the list
		int bindingAdapterPosition = item.getItemId();
		if (bindingAdapterPosition != -1) {
			int id = item.getGroupId();
			// Group 6 shows progress dialog 3; onPrepareDialog then starts the lookup for
			// trackInfoItem.
			if (id == 6) {
				if (this.playlist != null) {
					AudioItem audioItem = playlist.getItem(bindingAdapterPosition);
					if (audioItem != null) {
						audioItem.source.isStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			Intent intent = null;
			switch (id) {
				// Groups 1 to 3 set a ringtone, notification or alarm sound. With write-settings
				// access the storage permission step runs next; without it the user is first asked
				// to open the system screen, and both paths store the request code and row.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(1, bindingAdapterPosition);
						else {
							requestSettingsPermission(1, bindingAdapterPosition);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(2, bindingAdapterPosition);
						else {
							requestSettingsPermission(2, bindingAdapterPosition);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(3, bindingAdapterPosition);
						else {
							requestSettingsPermission(3, bindingAdapterPosition);
						}
						return true;
					}
					break;
				// Sharing uses describeItem, and falls back to the station label when the track
				// has neither title nor uri.
				case 4:
					if (shareEnabled) {
						String text = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(bindingAdapterPosition);
							if (audioItem != null) {
								text = describeItem(audioItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								int resId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
							}
						} else {
							int resId = R.string.error_no_playlist;
							Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				// Group 11 downloads a track and plays it when done. The play intent, with the
				// track index, playlist id, manager prefix, title and a PendingIntent that reloads
				// the saved playlist, is wrapped in a PendingIntent that the cache service fires
				// once the download finishes.
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(bindingAdapterPosition);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next().
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.lanvotix.jarangoyang.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", bindingAdapterPosition);
							playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null)
								playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_MANAGER_PREFIX",
									Audio213912_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.lanvotix.jarangoyang.extra.TITLE", title);
							Intent loadIntent = Audio213912_PlaylistManager.createLoadIntent(this, "Audio213912_playlist.json");
							playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent carrying the same auto-play PendingIntent starts the
								// service.
								if (audioCacheService != null) {
									audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", true);
									intent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// getService gave null, so the download is not started and the user is
							// told the audio service could not start.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				// Group 12 only downloads, with AUTOPLAY false when the service has to be started
				// by intent.
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(bindingAdapterPosition);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
								return true;
							}
							intent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				// Cancelling needs a bound cache service, as there is no intent path for it. A
				// break here reaches the return true after the switch, so the item still counts as
				// handled.
				case 13:
					if (this.playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(bindingAdapterPosition);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				// Groups 14 and 15 both simply play the row.
				case 14:
				case 15:
					playTrack(bindingAdapterPosition);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop (17) act only when the row is the service's current track in this
				// playlist; for any other row nothing is sent.
				case 16:
					if (audioService != null && this.playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(bindingAdapterPosition)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				case 17:
					if (audioService != null && this.playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(bindingAdapterPosition)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				// Rewind: the row that is playing is sought to 0 and its stored cache progress
				// reset; for any other row only the stored progress is reset, and only when the
				// cache service is bound.
				case 18:
					if (audioService != null && this.playlist != null) {
						boolean changed = false;
						boolean isPlayingTarget = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(bindingAdapterPosition));
						if (isPlayingTarget) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(bindingAdapterPosition), 0);
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(bindingAdapterPosition), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Deleting uses the bound cache service directly, or a DELETE intent when it is
				// not bound.
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(bindingAdapterPosition);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
								return true;
							}
							intent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio213912_activity_title);
		// The layout must be set by setContentView (called from the base class) before this
		// lookup, since recyclerView is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelId == -1)
			labelId = StationLabels.getDefaultId(this);
		boolean savedConfigChanging = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored trackInfoItem means a track-info lookup was in progress when the activity
			// was recreated.
			savedConfigChanging = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored text goes back into the title view at once, before any service
			// broadcast arrives.
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh start that did not come from a notification plays row 0 once the service and
		// playlist are ready.
		autoPlayOnStart = (savedInstanceState == null && !startedFromNotification);
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio213912_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio213912_track_types, R.array.Audio213912_track_files);
			// A playlist that needs no expansion is built here from the resource arrays and shown
			// at once.
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio213912/playlist_690955_673461_213912";
				Playlist.PlaylistExpander next = expander.fromResources(this, R.array.Audio213912_track_files, R.array.Audio213912_track_titles, R.array.Audio213912_track_descriptions, R.array.Audio213912_track_types);
				next.trigger = Playlist.ExpandTrigger.MANUAL;
				next.shuffleMode = getShuffleMode();
				next.repeatMode = getRepeatMode();
				next.ownerClass = getClass().getName();
				playlist = next.build();
				refreshList();
			} else {
				needRefresh = true;
				// One day; 0 is passed instead when
				// recreating with the track-info dialog open or a lookup under way.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || savedConfigChanging)
					maxAge = 0L;
				loadPlaylist(maxAge);
			}
		} else {
			// While the manager is busy, playlistExpandable is recomputed only on a fresh start,
			// because otherwise the bundle restored it. The refresh progress is shown again if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio213912_track_types, R.array.Audio213912_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio213912_PlaylistManager.isExpanding(this))
				updateRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, adLayout);
		// Stored for onPause, which treats a changed rotation as a configuration change and keeps
		// playing.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			initialRotation = display.getRotation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows track info; confirming or cancelling clears showingTrackInfo so it is
			// not restored after recreation.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the lookup and removes dialog 3, so
						// the next showDialog(3) builds it again and restarts the lookup in
						// onPrepareDialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// The share item stays in the menu only when it is shown on the action bar.
		if (shareOnActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed. Progress requested
		// before the menu existed starts here now that refreshMenuItem is set.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				updateRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBannerAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (audioService != null) {
			// Playback stops when the activity finishes but not when it is recreated for a
			// configuration change.
			if (!configChanging) {
				if (audioService.isPlaying()) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// Dropping the reference stops the progress updater on its next run.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;
		int id = item.getItemId();
		// The repeat items need a playlist, and pass a null message so no toast is shown.
		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				wasHandled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				wasHandled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				wasHandled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		} else if (id == R.id.share) {
			wasHandled = true;
			String text = "";
			// An active service shares its current title, unless the title is the no_track
			// placeholder, followed by the item's uri when shareable. Otherwise the selected row
			// is described, and the station label is the last fallback.
			if (audioService != null && audioService.isActive()) {
				String name = audioService.getCurrentTitle();
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, name);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text = text + audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1)
					text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
		} else if (id == R.id.stop) {
			wasHandled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.goto_current_track) {
			// This item always only shows the no_current_track toast.
			wasHandled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			wasHandled = true;
			// The scroll position is stored first, so refreshList restores it when the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		if (!wasHandled) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stop playback when leaving, but not on a rotation
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// The same rotation as at creation is treated as leaving the screen and stops
				// playback; for example, created at ROTATION_0 and paused at ROTATION_90 keeps
				// playing.
				if (initialRotation == rotation) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		saveListPosition();
		// Cleared here because onRetainCustomNonConfigurationInstance runs after onPause only on a
		// configuration change.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// rule and text when its value is non-empty and hides all three otherwise. A missing
			// title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null) {
					String trackInfoText;
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						trackInfoText = getString(R.string.track_has_no_title);
					else
						trackInfoText = trackInfoTitle;
					trackTitle.setText(trackInfoText);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restore is posted so it runs after the dialog's layout, when the
							// scroll view can reach trackInfoScrollY.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// The lookup depends on the source: a stream uses a remote task unless its uri is
			// lastFailedUri, an asset uses a descriptor from the app's assets, and anything else
			// is read as a file path.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isStream()) {
					if (isNewUri(item.uri)) {
						trackInfoItem = item;
						// The listener remembers a uri whose status could not be had, so that
						// isNewUri skips it next time, also across recreation since it is
						// saved in the bundle.
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio213912TrackMetadataListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// A stream whose uri failed last time skips the remote request and gets
						// the fallback info task.
						handler.post(new Audio213912FallbackInfoTask(this, item));
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new Audio213912TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// The asset path joins the playlist folder and the uri: folder
							// "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty
							// folder leaves "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio213912ErrorToast(this));
							}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					// Posted so the dialog is removed after onPrepareDialog returns, rather than
					// while it is being prepared.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio213912.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				// OFF is checked unless the repeat mode is ONE_TRACK or ALL_TRACKS.
				int checkId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatMenuItem = repeatMenu.findItem(checkId);
				if (repeatMenuItem != null)
					repeatMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 select ringtone, notification and alarm; pendingTrackPosition holds
		// the row position, not a RingtoneManager type.
		switch (requestCode) {
			case 1:
				// Only the first grant result is checked, since exactly one permission is
				// requested.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every result, granted or not, including request
		// codes handled by the superclass.
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable screen re-reads the manager's status: an expanded playlist is
		// expanded again, and a saved one is reloaded if older than one day.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio213912_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destruction as a configuration change, so onDestroy and onUserLeaveHint
		// leave playback running.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys mirror those read in onCreate; the track-info scroll is read from the live view
		// only while the dialog is shown.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastFailedUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind is requested once until onStop clears the flags, so repeated onStart calls do
		// not bind twice.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				// The player is bound to SoundboardService with the START action, and
				// playerConnection uses the binder's service as an AudioService.
				Intent startIntent = new Intent("com.lanvotix.jarangoyang.soundboard.action.START", null, this, SoundboardService.class);
				startIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
				bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// them and nulls the fields, so every onStart registers them again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED");
			filter.addAction("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanvotix.jarangoyang.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lanvotix.jarangoyang.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio213912_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding here is paired with the bind requested in onStart or playTrack; both flags are
		// reset so the next onStart binds again.
		if (serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped; a null seekBar also stops progressUpdater from re-posting
		// itself.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 leaves the previous toolbar color in place.
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through the home button stops playback, except during a configuration change.
		if (audioService != null && !configChanging) {
			if (audioService.isPlaying()) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int bindingAdapterPosition) {
		if (playlist != null && playlist.isValidIndex(bindingAdapterPosition)) {
			AudioItem item = playlist.getItem(bindingAdapterPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Groups 1 to 4 use the row position as item id, which onContextItemSelected reads
			// back; the ringtone entry also needs telephony.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, bindingAdapterPosition, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, bindingAdapterPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, bindingAdapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, bindingAdapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(int bindingAdapterPosition) {
		// A negative position means the row has no adapter position, so nothing plays.
		if (bindingAdapterPosition < 0)
			return;
		playTrack(bindingAdapterPosition);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the manager to expand the resource arrays into a playlist and save it afterwards, and
	 * shows refresh progress until the EXPANDED broadcast or an error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio213912_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio213912/playlist_690955_673461_213912";
		expander.trigger = Playlist.ExpandTrigger.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The manager's static slot is seeded with a playlist carrying the key, modes and owner
		// class before the EXPAND request is sent.
		Audio213912_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213912_track_files);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213912_track_titles);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213912_track_descriptions);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213912_track_types);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213912_playlist.json");
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Gives true only for a non-null uri other than lastFailedUri; with lastFailedUri "a", "b"
	 * gives true and "a" gives false.
	 */
	private boolean isNewUri(String uri) {
		boolean isNew = false;
		if (uri != null)
			isNew = !uri.equals(lastFailedUri);
		return isNew;
	}

	private void loadPlaylist(long minimumMillisecsBeforeReload) {
		Intent intent = new Intent("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.LOAD", null, this, Audio213912_PlaylistManager.class);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213912_playlist.json");
		// The manager reuses a saved playlist no older than this many milliseconds; onCreate
		// passes 0 during recreation with the track-info dialog open or a lookup under way.
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumMillisecsBeforeReload);
		startService(intent);
	}

	private void playTrack(int position) {
		// The selection moves even when nothing can play, so the row is already selected when the
		// service connects.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(position);
		// Playback starts only when the adapter has an item at the position and the service is
		// bound.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Nulling the cached title view makes the next setStatusText look it up again.
			trackTitleView = null;
			// When the service is not bound, the play intent itself is used to bind it, and
			// onServiceConnected then reconciles the playlists.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null)
			return;
		// The adapter is created once; later playlists are swapped into it so the list and its
		// scroll position survive.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213912));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Auto-play runs only when the player is stopped, or paused on another playlist; a paused
		// player on this playlist or a playing one is left alone. Either way the request is
		// cleared so it runs once.
		if (playlist != null && audioService != null) {
			boolean canPlay = false;
			if (autoPlayTrack >= 0) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					canPlay = true;
				} else if (audioService.isPaused()) {
					if (!alreadyPlaying)
						canPlay = true;
				}
				if (canPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					canPlay = true;
				} else if (audioService.isPaused()) {
					if (!alreadyPlaying)
						canPlay = true;
				}
				if (canPlay)
					playTrack(0);
				autoPlayOnStart = false;
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, for example an empty list, and row 0 is
			// stored instead.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1)
				firstIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.SAVE", null, this, Audio213912_PlaylistManager.class);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213912_playlist.json");
		// The playlist goes through the manager's static slot before the SAVE request, which
		// carries only the file name.
		Audio213912_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service; when the service holds a different playlist with the same
	 * id, the service's current track stays selected and its player state is kept, so playback
	 * continues where it was.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Only a service playlist that differs from this one but has the same identity has
				// its current track carried over; a different playlist makes the method return
				// without touching the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// keep the track the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it still points at the service's
					// current item. Otherwise the item is searched in the new playlist, first as
					// an item and then by uri; not found gives -1, which isValidIndex rejects.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copying the player state lets the rows show the track as playing or paused at
				// once.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	boolean canWriteSettings() {
		boolean canWrite;
		// Below Android M write-settings access is granted at install, so the check always passes
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Asks the user to open the system write-settings screen; the row position is kept in
	 * pendingTrackPosition until onActivityResult, and declining or cancelling clears both pending
	 * values.
	 */
	private void requestSettingsPermission(int settingsRequestCode, int position) {

		this.pendingRequestCode = settingsRequestCode;
		this.pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lanvotix.jarangoyang"));
						// 50 matches the request code checked in onActivityResult.
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button code, and
		// cancelListener covers dismissal by back or outside touch.
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	/**
	 * Stores the request code (1 to 3) and row, then asks for storage permission if it is missing,
	 * with an explanation dialog when Android suggests one. The same code comes back in
	 * onRequestPermissionsResult; with permission already held the sound is set at once and both
	 * pending values are cleared.
	 */
	private void requestRingtonePermission(int ringtoneRequestCode, int position) {

		this.pendingRequestCode = ringtoneRequestCode;
		this.pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				int messageResource = R.string.file_save_permission_request;
				String message = getString(messageResource);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio213912.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneRequestCode);
			}
		} else {
			switch (ringtoneRequestCode) {
				case 1:
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * The sound is set only with external storage mounted, a playlist, a valid row, a track that
	 * is not a stream, and, for a ringtone, telephony. Each failed check shows a toast, and
	 * otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtoneOrSound(int position, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					boolean isRemote = item.source.isStream();
					if (isRemote) {
						int messageResource = R.string.unable_to_set_live_stream;
						String message = getString(messageResource, ringtoneTypeName(ringtoneType));
						int duration = Toast.LENGTH_LONG;
						Toast.makeText(this, message, duration).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							int messageResource = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, messageResource, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			int messageResource = R.string.unable_to_set_no_external_storage;
			String message = getString(messageResource, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the playlist and the shared preferences, so getRepeatMode
		// reads it back on later starts.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One toast is reused, so quick taps replace its text instead of queuing toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}


	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null)
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private boolean hasTelephony() {
		// Assumes a phone unless the telephony manager reports PHONE_TYPE_NONE; a null manager
		// also counts as a phone.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		return hasTelephony;
	}

	private void setStatusText(String message) {
		// Stored first, so onSaveInstanceState keeps the text even when the title view is not
		// found.
		statusText = message;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Expanding the refresh item's action view shows progress; without the item the request is
	 * kept for onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		boolean startProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		// without the menu item yet, start the progress once the menu is created
		startProgressWhenReady = startProgress;
	}

	private void hideRefreshAction() {
		// Collapsing the action view ends the progress, and the pending flag is cleared so a menu
		// created later does not restart it.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Fills the trackInfo fields for dialog 2. A null or empty result keeps only the item's title;
	 * otherwise the result's title follows the item's title after a blank line, and the online
	 * state, listeners, peak, maximum and bitrate fill the stream-status section.
	 */
	private void showTrackInfo(AudioItem item, DialogResult result) {
		String artist = "";
		String album = "";
		String year = "";
		String shoutcast = "";
		if (result == null || result == DialogResult.empty()) {
			trackInfoTitle = item.title;
		} else {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String statusString;
			if (result.online != 0)
				statusString = getString(R.string.metadata_status_online);
			else
				statusString = getString(R.string.metadata_status_offline);
			shoutcast = statusString + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set to empty strings here, so onPrepareDialog hides those
		// sections.
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then on the activity's handler swaps progress dialog 3 for
	 * dialog 2 with the fresh text and the scroll reset to the top.
	 */
	void showTrackInfoOnUi(final AudioItem item, final DialogResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					showTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUri(item.uri);
				}
			});
		}
	}

}
