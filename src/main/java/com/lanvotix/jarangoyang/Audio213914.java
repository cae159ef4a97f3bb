/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, sending commands as started-service intents and hearing back through local
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded and expanded by Audio213914_PlaylistManager, whose broadcasts replace the playlist, sync
 * it with the service and redraw the list. Context-menu groups and permission callbacks share
 * pendingRequestType and pendingItemIndex to carry a set-as-ringtone, notification or alarm
 * request through the write-settings and storage permission steps to SetRingtoneService.
 * Track-info dialogs start a background lookup task whose callback fills the dialog fields, and
 * the lifecycle hooks bind, register, save and undo all of this in matching pairs.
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
 * The activity is its own click, track-select and track context-menu listener; refreshList passes
 * it three times to the PlaylistAdapter it creates.
 */
public class Audio213914 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog:
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog while a lookup runs, and DIALOG_TRACK_INFO
	 * shows its result.
	 */
	static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending set-as-sound request.
	 */
	private static final int REQUEST_WRITE_PERMISSIONS = 50;

	private AudioService audioService;
	/**
	 * serviceBound is true between the audio connection's connected and disconnected callbacks;
	 * serviceStartRequested is true from bindService until onStop unbinds, and keeps onStart and
	 * playTrack from binding twice.
	 */
	private boolean serviceBound = false, serviceStartRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * playlistExpandable is saved across recreation and decides whether onRestart and onStop talk
	 * to the playlist manager; startPlaybackPending asks for track 0 once service and playlist
	 * both exist; retainingInstance is true only during a configuration change, so onDestroy and
	 * onUserLeaveHint leave playback running then.
	 */
	private boolean playlistExpandable, startPlaybackPending, retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	private AudioCacheApi playlistLoader;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * showRefreshProgress remembers a refresh animation asked for before the refresh menu item
	 * existed; needRefreshAction keeps that item in the options menu. Both are saved in
	 * onSaveInstanceState.
	 */
	private boolean showRefreshProgress, needRefreshAction;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none; whichever of
	 * onServiceConnected or refreshList first sees both a service and a playlist consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private final Handler handler = new Handler();
	//audio stuff
	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView;
	/**
	 * Last text written to the title view; saved and restored so an error message survives
	 * recreation.
	 */
	private String statusText;
	private Toast statusToast = null;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them; share starts disabled.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true,
			alarmMenuEnabled = true, shareMenuEnabled = false;
	private boolean showShareAction = false;
	private int toolbarColor;
	View trackInfoView;
	//audio dialogs
	TrackInfoTask infoLoader;
	boolean showingTrackInfo;
	/**
	 * URL of a station whose lookup failed; isNewUri compares against it so onPrepareDialog skips
	 * another network request for it, and it is saved under the LastBad7Html key.
	 */
	volatile String lastFailedUri;
	/**
	 * Station label id, filled from StationLabels on create and used as the share-text fallback.
	 */
	int labelId = -1;

	//track information
	String trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription, trackTitle;
	/**
	 * Item whose info lookup is running or waiting; it is parcelled into the saved state so
	 * onCreate and onPrepareDialog can resume the lookup after recreation, and is cleared on
	 * cancel, on failure and when a result arrives.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Scroll offset of the track-info dialog, read while it is showing and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	// Caching
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	// This flag tracks the pending request type. It is set to one of the
	// REQUEST_CODE_xxx constants below before starting the permission request
	// flow that will result in an onRequestPermissionsResult() callback.
	private int pendingRequestType = -1, pendingItemIndex = -1;
	/**
	 * The same three values serve as context-menu group ids, as storage-permission request codes
	 * and as pendingRequestType values, so onRequestPermissionsResult maps a grant straight back
	 * to the sound type.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1, REQUEST_CODE_NOTIFICATION = 2, REQUEST_CODE_ALARM = 3;

	//----------------------------------------------------------------------
	// Static Objects
	//----------------------------------------------------------------------
	private static boolean sEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//----------------------------------------------------------------------

	private int primaryColor = -536870913, accentColor = -536870913;
	/**
	 * Display rotation at creation, or -1 if no display was found; onPause compares against it to
	 * tell a rotation apart from leaving the screen.
	 */
	private int initialRotation = -1;
//----------------------------------------------------------------------
// Event Handlers
//----------------------------------------------------------------------
private ServiceConnection audioServiceConnection = new ServiceConnection()
{
	// Adopts or seeds the service's playlist, then runs any pending auto-play. When the service
	// already holds a non-empty playlist with the same identity, the activity switches to the
	// service's instance so the list shows the service's current track; when the service has none
	// or an empty one, this activity's playlist is handed over. A different non-empty service
	// playlist is left alone.
	@Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
	{
		// We've bound to AudioService, cast the IBinder and get AudioService instance
		LocalBinder binder = (LocalBinder) serviceBinder;
		audioService = (AudioService) binder.serviceRef.get();
		serviceBound = true;
		if (playlist != null && audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0)
			{
				if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					// The adapter may be null if the interface
					// has not been built yet
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
			}
			// A launch index beats the plain start request: with AutoPlayTrack 2 the activity
			// plays track 2 and clears both flags, otherwise a pending fresh-start plays track 0.
			// Clearing them keeps a later reconnect from starting playback again.
			if (autoPlayTrack >= 0)
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending)
			{
				playTrack(0);
				startPlaybackPending = false;
			}
		}
	}

	// Only the bound flag drops; audioService keeps its last reference until onDestroy clears it.
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		serviceBound = false;
	}
};
private ServiceConnection cacheServiceConnection = new ServiceConnection()
{
	// Restores the cache index files as soon as the cache service is reachable, right after
	// audioCacheService is set so the calls can use it.
	@Override
	public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
	{
		// We've bound to AudioCacheService, cast the IBinder and get
		// AudioCacheService instance
		LocalBinder binder = (LocalBinder) serviceBinder;
		audioCacheService = (AudioCacheService) binder.serviceRef.get();
		cacheServiceBound = true;
		// Restore the cache and its settings from the previous session
		audioCacheService.setCurrentFile("audio_cache.dat");
		audioCacheService.loadCache("Audio213914_cache.dat");
	}

	// Drops playlistLoader with the binding; audioCacheService itself is not cleared here, only
	// the bound flag.
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		cacheServiceBound = false;
		playlistLoader = null;
	}
};

//----------------------------------------------------------------------
// Events Handling
//----------------------------------------------------------------------
private Blinker blinkTimer = new Blinker(new Runnable()
{
	// Runs on each blink tick: shows the current-time text when timeVisible is true and hides it
	// otherwise, then flips the flag, so two ticks make one on-off cycle.
	@Override
	public final void run()
	{
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
			timeVisible = !timeVisible;
		}
	}
});
private boolean timeVisible = false;
/**
 * Refreshes the seek bar and time label from the service and reposts itself every 1000 ms only
 * while the service reports playing, so the loop ends by itself on pause or stop and must be
 * posted again to resume. A position of -1 shows 0:00.
 */
private Runnable progressUpdater = new Runnable()
{
	@Override
	public final void run()
	{
		if (audioService == null)
		{
			return;
		}
		if (seekBar != null)
		{
			int pos = audioService.getPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	}
};

/**
 * Turns local broadcasts from the audio service into screen updates: state changes redraw the
 * rows, position changes move the seek bar and time text, and error broadcasts carrying a message
 * replace the status text. The other registered actions change nothing.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Every broadcast is dropped unless the service's playlist has this activity's playlist
		// identity, so playback started from another screen cannot move this seek bar.
		if (!isPlayingThisPlaylist())
		{
		// Ignore any action unless this playlist is playing
			return;
		}
		if ("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED".equals(action))
		{
			intent.getStringExtra("com.lanvotix.jarangoyang.extra.STATE");
			intent.getIntExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);

			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED".equals(action))
		{
			if (seekBar != null)
			{
				int position = intent.getIntExtra("com.lanvotix.jarangoyang.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
		}
		else if ("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
		}
		else if ("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED".equals(action))
		{
		}
		else if ("com.lanvotix.jarangoyang.broadcast.ERROR".equals(action))
		{
			String errorMessage = intent.getStringExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE");
			if (errorMessage != null)
			{
				setStatusText(errorMessage);
			}
		}
	}
}

/**
 * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, keeps
 * the stored repeat and shuffle modes, is synced with the service and shown; a not-loaded result
 * starts an expansion; an ERROR_EXPANDING status stops the refresh animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		PlaylistStatus status;
		String action, statusString;
		boolean update;
		action = intent.getAction();
		// Is this a broadcast we should act upon?
		if ("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Decided before the playlist field is replaced, because it compares the service's
			// playlist with the one that was on screen; the service gets the new list only if it
			// had none or was playing this one.
			update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			// Getting the repeat mode and shuffle mode first because our current
			// playlist might not contain them
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist managerPlaylist = Audio213914_PlaylistManager.getCurrentPlaylist();
			if (managerPlaylist != null)
			{
				playlist = managerPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylist(playlist);
				refreshList();
				// A freshly loaded playlist is sent back to the manager to save; the expanded
				// branch below has no save step, and expandPlaylist sends SAVE_AFTER_EXPANDING
				// with its own request.
				savePlaylist();
				if (update)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
				}
			}
		}
		else if ("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			expandPlaylist();
		}
		else if ("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist managerPlaylist = Audio213914_PlaylistManager.getCurrentPlaylist();
			if (managerPlaylist != null)
			{
				playlist = managerPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncPlaylist(playlist);
				refreshList();
				if (update)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
				}
			}
			// The animation stops even when the manager returned no playlist.
			stopRefreshAnimation();
		}
		else if ("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.ERROR".equals(action))
		{
			statusString = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS");
			if (statusString != null)
			{
				// Enum.valueOf throws IllegalArgumentException when the extra names no
				// PlaylistStatus constant; a missing extra skips the switch.
				status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
				case ERROR_SAVING:
					break;
				case ERROR_LOADING:
					break;
				case ERROR_EXPANDING:
					stopRefreshAnimation();
					break;
				}
			}
		}
	}
}

public class SetRingtoneReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.lanvotix.jarangoyang.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}

/**
 * Walks the playlist in the background, stopping early when cancelled, and brings the cache
 * service's per-URI records in line with the files on disk and with the service's playback; it
 * returns a Boolean telling whether any record changed. The activity field must be set before
 * execute. Without an audio service only the keep-flag and download checks run.
 */
final class CacheSyncTask extends AsyncTask<Object, Object, Object>
{
	Audio213914 activity;

	@Override
	protected final Object doInBackground(Object[] params)
	{
		boolean storageUsable, networkAvailable, playingThisPlaylist, matching, changed;
		AudioItem currentItem;
		AudioCacheService cacheService;
		CacheItem cacheItem;
		String uriFrom;
		int itemCount, i;
		AudioItem item;
		CacheItem.CacheItemStatus status;
		changed = false;
		if (activity.playlist != null && activity.audioCacheService != null)
		{
			// Read once per run, so a storage or queue setting that changes during the loop takes
			// effect on the next sync.
			storageUsable = CacheSettings.canUseStorage();
			networkAvailable = CacheSettings.isQueueEnabled();
			if (activity.audioService != null)
			{
				// When the service plays another playlist, currentItem is the empty item, so no
				// entry matches and every PLAYING or STREAMING record below becomes STOPPED.
				playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (playingThisPlaylist)
				{
					currentItem = activity.audioService.getCurrentItem();
				}
				else
				{
					currentItem = AudioItem.empty();
				}
				itemCount = activity.playlist.size();
				for (i = 0; i < itemCount && !isCancelled(); i++)
				{
					item = activity.playlist.getItem(i);
					if (item == null)
					{
						continue;
					}
					uriFrom = item.uri;
					matching = item.matches(currentItem);
					if (activity.audioCacheService.containsItem(uriFrom))
					{
						cacheItem = activity.audioCacheService.getItem(uriFrom);
						// A kept file stays kept only while the cache storage can be used and
						// while the file still exists. Otherwise the keep flag is dropped.
						if (cacheItem.flagged)
						{
							// A kept file must still exist
							if (!storageUsable || !activity.isFileCached(cacheItem.fileName))
							{
								activity.audioCacheService.setItemFlag(uriFrom, false);
								changed = true;
							}
						}
						else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
						{
							// A finished download is promoted to kept when the cache storage can be
							// used and the file is present. Otherwise its status falls back to NONE.
							if (storageUsable && activity.isFileCached(cacheItem.fileName))
							{
								activity.audioCacheService.setItemFlag(uriFrom, true);
							}
							else
							{
								// The file may have been deleted by another
								// cache or the user
								activity.audioCacheService.setItemStatus(uriFrom, CacheItem.CacheItemStatus.NONE);
							}
							changed = true;
						}
						// Try to get any cancelled items restarted
						status = cacheItem.status;
						// Queued entries are retried only when the queue is enabled and the item
						// is cacheable and not a stream, the same rule the download menu entries
						// use.
						if (networkAvailable && status == CacheItem.CacheItemStatus.QUEUED)
						{
							if (item.isCacheable())
							{
								if (!item.source.isStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
						}
						else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
						{
							// Items that are no longer playing in this playlist are stopped
							if (!playingThisPlaylist || !matching)
							{
								activity.audioCacheService.setItemStatus(uriFrom, CacheItem.CacheItemStatus.STOPPED);
								changed = true;
							}
						}
					}
	// Runs for every item, cached or not: the item matching the service's current track becomes
	// STREAMING or PLAYING while the service plays, PAUSED while paused, and is left as it is when
	// stopped.
	if (playingThisPlaylist && matching)
{
if (activity.audioService.isPlaying())
{
if (activity.audioService.isStreaming())
{
activity.audioCacheService.setItemStatus(uriFrom, CacheItem.CacheItemStatus.STREAMING);
}
else
{
activity.audioCacheService.setItemStatus(uriFrom, CacheItem.CacheItemStatus.PLAYING);
}
changed = true;
}
else if (activity.audioService.isPaused())
{
activity.audioCacheService.setItemStatus(uriFrom, CacheItem.CacheItemStatus.PAUSED);
changed = true;
}
}
}
}
else
{
// No audio service: there is no current track to mark, so only the keep-flag and finished-download
// checks run.
itemCount = activity.playlist.size();
for (i = 0; i < itemCount && !isCancelled(); i++)
{
item = activity.playlist.getItem(i);
if (item == null)
{
continue;
}
uriFrom = item.uri;
if (activity.audioCacheService.containsItem(uriFrom))
{
cacheItem = activity.audioCacheService.getItem(uriFrom);
if (cacheItem.flagged)
{
if (!storageUsable || !activity.isFileCached(cacheItem.fileName))
{
activity.audioCacheService.setItemFlag(uriFrom, false);
changed = true;
}
}
else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
{
if (storageUsable && activity.isFileCached(cacheItem.fileName))
{
activity.audioCacheService.setItemFlag(uriFrom, true);
}
else
{
activity.audioCacheService.setItemStatus(uriFrom, CacheItem.CacheItemStatus.NONE);
}
changed = true;
}
}
}
}
}
else if (activity.playlist != null)
{
cacheService = activity.audioCacheService;
}
// Boxed for AsyncTask's Object result type; onPostExecute unboxes it.
return new Boolean(changed);
}

/**
 * Redraws the rows only when a record changed and the task was not cancelled; onStop cancels it
 * when the activity stops.
 */
@Override
protected final void onPostExecute(Object result)
{
Boolean changed = (Boolean) result;
if (isCancelled())
{
return;
}
if (changed && activity.trackList != null)
{
RecyclerView.Adapter adapter = activity.trackList.getAdapter();
if (adapter != null)
{
adapter.notifyDataSetChanged();
}
}
}

@Override
protected final void onCancelled()
{
}
}

//----------------------------------------------------------------------
// Android Methods
//----------------------------------------------------------------------
@Override
public void onCreate(Bundle savedInstanceState)
{
	// Builds the list view, restores dialog and refresh state from the bundle, decides whether
	// playback should start, and obtains the playlist: a non-expandable one is built on the spot
	// from resource arrays, an expandable one is requested from the playlist manager. If the
	// manager is already loading or expanding, no request is made and only the refresh state is
	// set up.
	super.onCreate(savedInstanceState);
	boolean restoringTrackInfo;
	Display display;
	WindowManager windowManager;
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Audio213914_activity_title);
	trackList = (RecyclerView) findViewById(R.id.recycler);
	trackList.setHasFixedSize(true);
	listLayoutManager = new LinearLayoutManager(this);
	trackList.setLayoutManager(listLayoutManager);
	// labelId starts at -1 in every instance, so this lookup runs on every create.
	if (labelId == -1)
	{
		labelId = StationLabels.getDefaultId(this);
	}
	if (savedInstanceState != null)
	{
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		// restoringTrackInfo is true when a dialog was showing or a lookup was pending; either one
		// keeps the load below from using the one-day max age.
		restoringTrackInfo = showingTrackInfo;
		lastFailedUri = savedInstanceState.getString("LastBad7Html");
		pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		if (pendingTrackInfoItem != null)
		{
			restoringTrackInfo = true;
		}
		trackTitle = savedInstanceState.getString("TrackInfoTitle");
		trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackArtist = savedInstanceState.getString("TrackInfoArtist");
		trackYear = savedInstanceState.getString("TrackInfoYear");
		trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null)
		{
			// setStatusText also stores the text again and writes it to the title view if that
			// view is already inflated.
			setStatusText(statusText);
		}
		showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	else
	{
		restoringTrackInfo = false;
	}
	// We only want to start playback when the activity is created new,
	// not when it is restored
	boolean fromNotification = false;
	Intent launchIntent = getIntent();
	if (launchIntent != null)
	{
		// Only a fresh launch reads AutoPlayTrack; after recreation the service is left as it was.
		if (savedInstanceState == null)
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
		fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
	}
	// Example: a fresh launch with fromNotification true leaves startPlaybackPending false, so
	// opening the screen from the notification only shows it and starts nothing.
	startPlaybackPending = (savedInstanceState == null && !fromNotification);
	// While an earlier request is still loading or expanding, no playlist is built here; the list
	// stays empty until a manager broadcast sets one.
	if (!Audio213914_PlaylistManager.isLoadingOrExpanding(this))
	{
		// Find out whether any items in the JSON expand the playlist
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio213914_track_types, R.array.Audio213914_track_files);
		if (playlistExpandable)
		{
			// This playlist is expandable, start a LOAD intent and show
			// the refresh action until the intent is handled.
			needRefreshAction = true;
			// Max age is one day (86,400,000 ms) on a normal start and 0 while a track-info dialog
			// is being restored; it is sent as the MAX_AGE_MILLISECS extra.
			loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
		}
		else
		{
			// This playlist is not expandable, build it on the UI thread
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			// Same key as in expandPlaylist; change both together.
			expander.key = "Audio213914/playlist_690955_673461_213914";
			Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio213914_track_files, R.array.Audio213914_track_titles, R.array.Audio213914_track_descriptions, R.array.Audio213914_track_types);
			resourceExpander.trigger = Playlist.ExpandTrigger.MANUAL;
			resourceExpander.shuffleMode = getShuffleMode();
			resourceExpander.repeatMode = getRepeatMode();
			resourceExpander.ownerClass = getClass().getName();
			// Built synchronously on the main thread and shown at once; refreshList also starts
			// any pending playback if the service is already bound.
			playlist = resourceExpander.build();
			refreshList();
		}
	}
	else
	{
		// Only a fresh create works out expandability here; a restored one already read it from
		// the bundle.
		if (savedInstanceState == null)
		{
			// Find out whether any items in the JSON expand the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio213914_track_types, R.array.Audio213914_track_files);
			needRefreshAction = playlistExpandable;
		}
		// Resumes the refresh animation for an expansion still running, for example after a
		// rotation; it is deferred until the menu item exists.
		if (Audio213914_PlaylistManager.isExpanding(this))
		{
			startRefreshAnimation();
		}
	}
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	// Audio Ad //
	AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	// Remember the rotation the activity was created in
	windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	display = windowManager.getDefaultDisplay();
	if (display != null)
	{
		// Recorded for onPause, which stops playback only when the rotation is unchanged.
		initialRotation = display.getRotation();
	}
}

/**
 * Keeps the share item only when showShareAction is set and the refresh item only while
 * needRefreshAction is set; refreshMenuItem is null otherwise, which makes startRefreshAnimation
 * defer by setting showRefreshProgress.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater;
	boolean handled;
	inflater = getMenuInflater();
	inflater.inflate(R.menu.soundboard_list_options_menu, menu);
	if (showShareAction)
	{
		MenuItem item = menu.findItem(R.id.share);
		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else
	{
		menu.removeItem(R.id.share);
	}
	// Starting here covers a refresh that began before the menu existed, such as one found running
	// in onCreate.
	if (needRefreshAction)
	{
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (showRefreshProgress)
		{
			startRefreshAnimation();
		}
	}
	else
	{
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	handled = super.onCreateOptionsMenu(inflater, menu, false);
	return handled;
}

/**
 * Checks the repeat submenu entry matching the stored mode each time the menu opens; OFF and any
 * unlisted mode map to the off entry.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	MenuItem item;
	SubMenu submenu;
	Playlist.RepeatMode mode;
	MenuItem modeItem;
	int id;
	item = menu.findItem(R.id.repeat_mode);
	if (item != null)
	{
		submenu = item.getSubMenu();
		if (submenu != null)
		{
			mode = getRepeatMode();
			id = R.id.repeat_mode_off;
			switch (mode)
			{
			case ONE_TRACK:
				id = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				id = R.id.repeat_mode_all;
				break;
			}
			modeItem = submenu.findItem(id);
			if (modeItem != null)
			{
				modeItem.setChecked(true);
			}
		}
	}
	return super.onPrepareOptionsMenu(menu);
}

/**
 * Builds the two managed dialogs once; the track-info view is kept in trackInfoView so
 * onPrepareDialog can fill it each time it is shown.
 */
@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog;
	ProgressDialog progressDialog;
	switch (id)
	{
	case DIALOG_TRACK_INFO:
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new AlertDialog.Builder(this)
		    .setCancelable(true).setView(trackInfoView)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				// Closing the dialog either way clears showingTrackInfo, so a recreation does not
				// reopen it.
				@Override
				public final void onClick(DialogInterface dialog1, int which)
				{
					showingTrackInfo = false;
				}
			})
		    .setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog1)
				{
					showingTrackInfo = false;
				}
			})
		    .create();
		break;
	case DIALOG_GETTING_TRACK_INFO:
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// Cancelling stops the lookup and removes the dialog, so the next request builds
				// it again and onPrepareDialog starts a new task.
				if (infoLoader != null)
				{
					infoLoader.cancel(true);
					infoLoader = null;
					pendingTrackInfoItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		});
		dialog = progressDialog;
		break;
	default:
		dialog = super.onCreateDialog(id);
		break;
	}
	return dialog;
}

/**
 * Handles stop, repeat mode, share, refresh and go-to-current; shuffle entries, repeat entries
 * without a playlist and unknown ids fall through to the superclass, whose answer then decides the
 * return value.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	int id;
	Intent shareIntent;
	String nowPlaying, urlLabel;
	boolean handled = true;
	Playlist.RepeatMode repeatMode;
	Playlist.ShuffleMode shuffleMode;
	id = item.getItemId();
	// Handle selection
	switch (id)
	{
	case R.id.stop:
		if (audioService != null)
		{
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		break;
	case R.id.shuffle_mode_off:
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		handled = false;
		break;
	case R.id.shuffle_mode_on:
		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		handled = false;
		break;
	case R.id.repeat_mode_off:
		if (playlist != null)
		{
			repeatMode = Playlist.RepeatMode.OFF;
			setRepeatMode(repeatMode, null);
		}
		else
		{
			handled = false;
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null)
		{
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			setRepeatMode(repeatMode, null);
		}
		else
		{
			handled = false;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null)
		{
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
			setRepeatMode(repeatMode, null);
		}
		else
		{
			handled = false;
		}
		break;
	case R.id.share:
		// Share text prefers the service's now-playing title and shareable URL, then the
		// playlist's current item, then the station label. Example: title "X" with shareable URI
		// "u" gives listening_to("X") followed by " u"; a title equal to the no_track string is
		// dropped, leaving only the URL.
		nowPlaying = "";
		if (audioService != null && audioService.isActive())
		{
			nowPlaying = audioService.getCurrentTitle();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
			{
				nowPlaying = getString(R.string.listening_to, nowPlaying);
			}
			else
			{
				// Ignore error, but add URL
				nowPlaying = "";
			}
			AudioItem urlItem = audioService.getCurrentItem();
			if (urlItem != null && urlItem.hasShareableUri())
			{
				urlLabel = urlItem.uri;
				if (nowPlaying.length() > 0)
				{
					nowPlaying = nowPlaying + " ";
				}
				nowPlaying = nowPlaying + urlLabel;
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			nowPlaying = formatNowPlaying(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0)
		{
			nowPlaying = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		startActivity(shareIntent);
		break;
	case R.id.refresh:
		// The list position is saved before the manager replaces the playlist, so refreshList can
		// scroll back to it.
		saveListPosition();
		expandPlaylist();
		getEventName();
		getActivityTitleForAnalytics();
		handled = true;
		break;
	case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		break;
	default:
		handled = false;
		break;
	}
	if (!handled)
	{
		// Let super handle this
		if (super.onOptionsItemSelected(item))
		{
			handled = true;
		}
	}
	return handled;
}

/**
 * Runs before each showing. For the info dialog it copies the stored track fields into the view,
 * showing each heading, divider and text only when its value is non-empty; for the progress dialog
 * it starts the lookup task that matches the pending item's source.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	// The Track Info dialog's content has to be updated each time it is displayed because they
	// contain dynamic data, similar to what onPrepareOptionsMenu() does
	if (id == DIALOG_TRACK_INFO)
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
						: getString(R.string.track_has_no_title));
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0)
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);
					// The saved offset is applied in a posted runnable, after the new description
					// text has been laid out, so the offset is measured against the new content.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (headingView != null)
				{
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
	}
	else if (id == DIALOG_GETTING_TRACK_INFO)
	{
	// Get the tracks in a new thread - this might be resource intensive
		final AudioItem item = pendingTrackInfoItem;
		// The pending item is null when the progress dialog is restored without a lookup to
		// resume. The dialog is then dismissed, with a toast that no info could be had.
		if (item != null)
		{
			// Streams go to the remote lookup task; other items read their tags from the bundled
			// asset or from a file.
			if (item.source.isStream())
			{
				// A station whose URL equals lastFailedUri gets an empty result at once, without
				// another network request.
				if (!isNewUri(item.uri))
				{
				// Cannot get info from the failed station again
					showTrackInfo(item, DialogResult.empty());
				}
				else
				{
					pendingTrackInfoItem = item;
					// The callback remembers a station whose status page could not be read, so
					// the next lookup of it is skipped.
					infoLoader = new RemoteTrackInfoTask(new Audio213914_LoadCallback(this, item));
					infoLoader.execute(new String[]
					{ item.uri });
				}
			}
			else
			{
				// Kept set while the task runs so onSaveInstanceState can carry the item across
				// recreation.
				pendingTrackInfoItem = item;
				TrackInfoCallback callback = new Audio213914_TrackInfoCallback(this, item);
				if (item.isAsset())
				{
					infoLoader = new AssetTrackInfoTask(callback);
					try
					{
						// Asset paths are prefixed with the playlist folder: folder "sounds" and
						// uri "a.mp3" open "sounds/a.mp3"; a null or empty folder uses the uri as
						// it is.
						String fileWithPath = item.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder))
						{
							fileWithPath = folder + "/" + fileWithPath;
						}
						infoLoader.execute(new AssetFileDescriptor[]
						{ getAssets().openFd(fileWithPath) });
					}
					catch (IOException e)
					{
						// When the asset cannot be opened the lookup is dropped and
						// Audio213914_ShowInfoRunnable is posted for the item instead.
						e.printStackTrace();
						infoLoader = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio213914_ShowInfoRunnable(this, item));
						}
					}
				}
				else
				{
					infoLoader = new FileTrackInfoTask(callback);
					infoLoader.execute(new String[]
					{ item.uri });
				}
			}
		}
		else
		{
			if (handler != null)
			{
				handler.post(new Audio213914_ShowErrorRunnable(this));
			}
		}
	}
}

/**
 * Back from the system write-settings screen: if permission is now granted, the stored request
 * moves on to the storage-permission step; otherwise it is dropped. The result code is not read;
 * only canWriteSettings decides.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	switch (requestCode)
	{
	case REQUEST_WRITE_PERMISSIONS:
		if (canWriteSettings())
		{
			if (pendingRequestType != -1 && pendingItemIndex != -1)
			{
				ensureStoragePermissionThenSet(pendingRequestType, pendingItemIndex);
			}
		}
		else
		{
		// Conclude that we're no longer executing a requested action
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
		break;
	}
	super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Maps the request code back to a sound type and sets the sound only on a grant. setAsSound reads
 * pendingItemIndex before the fields are reset to -1 at the end, so the reset must stay last. A
 * denial or an empty result only clears the request.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
	switch (requestCode)
	{
	case REQUEST_CODE_RINGTONE:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	case REQUEST_CODE_NOTIFICATION:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	case REQUEST_CODE_ALARM:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
		}
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	pendingRequestType = -1;
	pendingItemIndex = -1;
}

/**
 * The context menu encodes the action in the group id and the track index in the item id, as added
 * by onCreateTrackContextMenu. Sound entries go through the permission steps; other groups play,
 * pause, stop, rewind, download, cancel, delete, share or look up the track. Nearly every branch
 * returns at once; only the play groups and a download-and-play request with a PendingIntent reach
 * the analytics calls at the end.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
	int index;
	Intent intent;
	Intent shareIntent;
	String nowPlaying;
	Toast toast;
	switch (item.getItemId())
	{
	// An item id of -1 carries no track index and is left to the superclass.
	case -1:
		return super.onContextItemSelected(item);
	}
	index = item.getItemId();
	switch (item.getGroupId())
	{
	case REQUEST_CODE_RINGTONE:
		if (ringtoneMenuEnabled)
		{
			// With write-settings access the storage check runs next; without it the user is asked
			// first, and onActivityResult picks the request up again.
			if (canWriteSettings())
			{
				ensureStoragePermissionThenSet(REQUEST_CODE_RINGTONE, index);
			}
			else
			{
				requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
			}
		}
		return true;
	case REQUEST_CODE_NOTIFICATION:
		if (notificationMenuEnabled)
		{
			if (canWriteSettings())
			{
				ensureStoragePermissionThenSet(REQUEST_CODE_NOTIFICATION, index);
			}
			else
			{
				requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
			}
		}
		return true;
	case REQUEST_CODE_ALARM:
		if (alarmMenuEnabled)
		{
			if (canWriteSettings())
			{
				ensureStoragePermissionThenSet(REQUEST_CODE_ALARM, index);
			}
			else
			{
				requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
			}
		}
		return true;
	case 4:
		if (shareMenuEnabled)
		{
			shareIntent = null;
			if (playlist != null)
			{
				// Example: an item titled "Song" with no artist, album, year or shareable URI
				// shares listening_to("Song"); an item with neither title nor URI falls back to
				// the station label.
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					nowPlaying = formatNowPlaying(selectedItem);
					if (nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				}
				else
				{
					toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
			if (shareIntent != null)
			{
				startActivity(shareIntent);
			}
		}
		return true;
	case 6:
		if (playlist != null)
		{
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null)
			{
				selectedItem.source.isStream();
				// onPrepareDialog reads pendingTrackInfoItem to start the lookup, so it must be
				// set before showDialog.
				pendingTrackInfoItem = selectedItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
		return true;
	case 11:
		if (playlist != null)
		{
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isStream())
			{
				// Each PendingIntent here takes its own request code from RequestCodes.next().
				int requestCode = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String trackName = selectedItem.title;
				// The play intent carries the track index, player type, playlist id, manager
				// prefix and title, plus a PendingIntent that loads the saved playlist file; it is
				// handed to the cache service with the download request.
				Intent playIntent = new Intent("com.lanvotix.jarangoyang.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
				if (currentPlaylist != null)
				{
					playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_MANAGER_PREFIX", Audio213914_PlaylistManager.getActionPrefix());
				if (trackName != null && !trackName.isEmpty())
				{
					playIntent.putExtra("com.lanvotix.jarangoyang.extra.TITLE", trackName);
				}
				Intent playlistLoadIntent = Audio213914_PlaylistManager.createLoadIntent(this, "Audio213914_playlist.json");
				playIntent.putExtra(
				    "com.lanvotix.jarangoyang.extra.PLAYLIST_LOAD_INTENT",
				    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (pendingIntent != null)
				{
					// A bound cache service gets the request directly; otherwise a DOWNLOAD intent
					// with the same URI, AUTOPLAY true and the PendingIntent as AUTOPLAY_INTENT
					// starts the service.
					if (audioCacheService != null)
					{
						audioCacheService.requestDownload(selectedItem.uri, false, true, pendingIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
					}
					break;
				}
				else
				{
					toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
					toast.show();
					return true;
				}
			}
		}
		return true;
	case 12:
		if (playlist != null)
		{
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isStream())
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(selectedItem.uri);
				}
				else
				{
					Intent downloadIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
		}
		return true;
	case 13:
		if (playlist != null && audioCacheService != null)
		{
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null)
			{
				// Cancelling needs the bound cache service; without it this entry does nothing.
				audioCacheService.cancelDownload(selectedItem.uri);
			}
		}
		return true;
	case 19:
		if (playlist != null)
		{
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null)
			{
				if (audioCacheService != null)
				{
					// A bound cache service deletes directly; otherwise a DELETE intent with the
					// item's URI starts it.
					audioCacheService.deleteItem(selectedItem.uri);
				}
				else
				{
					Intent deleteIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", selectedItem.uri);
					startService(deleteIntent);
				}
			}
		}
		return true;
	case 14:
	case 15:
		// Both groups play the track by index and leave the switch instead of returning, so the
		// analytics calls below run.
		playTrack(index);
		break;
	case 16:
		if (audioService != null && playlist != null)
		{
			// Pause and stop act only when the chosen index is the current track of the playlist
			// the service is playing.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		return true;
	case 17:
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		return true;
	case 18:
		if (audioService != null && playlist != null)
		{
			// Rewinding the current track of this playlist seeks the service to 0 and clears the
			// cached progress; for any other track only the cached progress is cleared, and only
			// with a bound cache service. The rows are redrawn when something was reset.
			boolean progressReset = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				progressReset = true;
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
				}
			}
			else if (audioCacheService != null)
			{
				audioCacheService.setItemProgress(playlist.getUri(index), 0);
				progressReset = true;
			}
			if (progressReset)
			{
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		return true;
	default:
		return super.onContextItemSelected(item);
	}
	getEventName();
	getActivityTitleForAnalytics();
	return true;
}

/**
 * Stops playback when the activity goes away for good; during a configuration change
 * retainingInstance is true and the service keeps playing. Any lookup task is cancelled and the
 * pending item cleared.
 */
@Override
protected void onDestroy()
{
	if (audioService != null && !retainingInstance)
	{
		if (audioService.isPlaying())
		{
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}
	if (infoLoader != null)
	{
		infoLoader.cancel(true);
		infoLoader = null;
	}
	pendingTrackInfoItem = null;
	audioService = null;
	super.onDestroy();
}

/**
 * Called during a configuration change, after onPause and before onDestroy, so the flag is still
 * true when onDestroy reads it.
 */
@Override
public Object onRetainCustomNonConfigurationInstance()
{
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Stops playback when the screen is left without a rotation. Example: created at rotation 0 and
 * paused at rotation 0 sends the stop action; paused at rotation 1 after the device turned leaves
 * playback running across the recreation. The list position is saved on every pause.
 */
@Override
protected void onPause()
{
	super.onPause();
	Display display;
	WindowManager windowManager;
	int rotation;
	if (audioService != null && audioService.isPlaying())
	{
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
			if (initialRotation == rotation)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
	}

	saveListPosition();
	retainingInstance = false;
}

/**
 * For an expandable playlist, coming back re-expands when the manager's last state is EXPANDED and
 * reloads with a one-day max age when it is SAVED; any other state does nothing.
 */
@Override
protected void onRestart()
{
	super.onRestart();
	PlaylistStatus status;
	if (playlistExpandable)
	{
		AdHelper.refresh();
		status = Audio213914_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
}

@Override
protected void onResume()
{
	super.onResume();
}

/**
 * Keys written here are the ones onCreate reads; rename both together. TrackInfoScrollY is written
 * only while the info dialog is showing, and GettingTrackInfo only while a lookup is pending; when
 * absent, onCreate restores 0 and null.
 */
@Override
public void onSaveInstanceState(Bundle outState)
{
	super.onSaveInstanceState(outState);
	outState.putString("LastBad7Html", lastFailedUri);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null)
	{
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
		{
			trackInfoScrollY = scrollView.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	outState.putString("TrackInfoTitle", trackTitle);
	outState.putString("TrackInfoAlbum", trackAlbum);
	outState.putString("TrackInfoArtist", trackArtist);
	outState.putString("TrackInfoYear", trackYear);
	outState.putString("TrackInfoShoutcast", trackShoutcast);
	outState.putString("TrackInfoDescription", trackDescription);
	outState.putString("StatusText", statusText);
	outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	if (pendingTrackInfoItem != null)
	{
		outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	}
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Binds the sound service once per start and registers the three local receivers; each receiver
 * field doubles as an is-registered flag that onStop clears. audioServiceConnection casts whatever
 * service binds to AudioService.
 */
@Override
protected void onStart()
{
	super.onStart();
	Intent startIntent;
	IntentFilter filter;
	playerType = PodcastPreferences.getPlayerType(this);
	if (!serviceBound && !serviceStartRequested)
	{
		serviceStartRequested = true;
		// Bound with BIND_AUTO_CREATE and the START action; serviceStartRequested stays true until
		// onStop unbinds.
		startIntent = new Intent("com.lanvotix.jarangoyang.soundboard.action.START", null, this, SoundboardService.class);
		startIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
		bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
	}
	// Use the local broadcast manager to listen for service and playlist changes
	if (audioServiceReceiver == null)
	{
		filter = new IntentFilter("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED");
		filter.addAction("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED");
		filter.addAction("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED");
		filter.addAction("com.lanvotix.jarangoyang.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
	}
	if (setRingtoneReceiver == null)
	{
		filter = new IntentFilter("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.lanvotix.jarangoyang.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
	}
	if (playlistManagerReceiver == null)
	{
		filter = new IntentFilter("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}
}

/**
 * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
 * cancels the cache sync, unbinds if a bind was requested, unregisters the receivers and forgets
 * cached views so setStatusText looks them up again.
 */
@Override
protected void onStop()
{
	super.onStop();
	if (playlistExpandable)
	{
		if (!Audio213914_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
	}
	if (cacheSyncTask != null)
	{
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	if (serviceStartRequested)
	{
		unbindService(audioServiceConnection);
		serviceBound = false;
		serviceStartRequested = false;
	}
	if (audioServiceReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if (setRingtoneReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	if (playlistManagerReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}

	trackTitleView = null;
	seekBar = null;
	stopRefreshAnimation();
}

/**
 * Leaving by a user action such as Home stops playing audio unless a configuration change is under
 * way.
 */
@Override
protected void onUserLeaveHint()
{
	Intent intent;
	if (audioService != null && !retainingInstance)
	{
		if (audioService.isPlaying())
		{
			intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(intent);
		}
	}
}

//----------------------------------------------------------------------
// Subclass Overrides
//----------------------------------------------------------------------
@Override
public void onBackPressed()
{
	super.onBackPressed();
}

@Override
public void onDelayedAdLoad()
{
	super.onDelayedAdLoad();
	AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

@Override
protected void setContentView()
{
	setContentView(R.layout.audio_main);
}

@Override
public String[] getParentClassNamesArray()
{
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity()
{
	return false;
}

@Override
protected boolean isParentReachable()
{
	return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled()
{
	return true;
}

//----------------------------------------------------------------------
// Other Methods
//----------------------------------------------------------------------
@Override
protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
{
	// A swatch of -1 is ignored and the previous toolbar color stays.
	if (swatchColor != -1)
	{
		toolbarColor = swatchColor;
	}
}

@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Audio213914_activity_title);
}

/**
 * Always returns "soundboard_event".
 */
private static String getEventName()
{
	return "Soundboard".toLowerCase() + "_event";
}

@Override
protected String getActivityTypeForAnalytics()
{
	return "Soundboard";
}

@Override
protected boolean getHandleCustomWindowColor()
{
	return false;
}

/**
 * True only when the service and a playlist exist and the service's playlist has the same
 * identity; used to filter broadcasts and to route prev and next.
 */
private boolean isPlayingThisPlaylist()
{
	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
}

// Sound types are 1 (ringtone), 2 (notification) and 4 (alarm)
private String getSoundTypeName(int type)
{
	int id;
	switch (type)
	{
	case RingtoneManager.TYPE_RINGTONE:
		id = R.string.ringtone;
		break;
	case RingtoneManager.TYPE_NOTIFICATION:
		id = R.string.notification_sound;
		break;
	case RingtoneManager.TYPE_ALARM:
		id = R.string.alarm_sound;
		break;
	default:
		// Any other value throws, so callers pass only the three RingtoneManager types.
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	return getString(id);
}

/**
 * Moves the service onto syncPlaylist while keeping its place: when the service's list is not
 * equal to the current one but has the same identity, the service's current track is located in
 * syncPlaylist. The player state is copied whenever the service has a list. A service list of
 * another identity leaves both untouched; a service with no list just receives syncPlaylist.
 */
private void syncPlaylist(Playlist syncPlaylist)
{
	if (audioService != null && syncPlaylist != null)
	{
		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
		{
			if (!audioPlaylist.isEqualTo(playlist))
			{
				if (!audioPlaylist.isSamePlaylist(syncPlaylist))
				{
					return;
				}
				// Look for the current track in the new list using the current
				// position and track object. But if that fails, try to find the
				// track using the first match for the track URI.
				int i = audioPlaylist.getCurrentIndex();
				// Example: the service is on index 3 holding track X; if index 3 of the service's
				// list still holds X, index 3 is used, otherwise X's index in syncPlaylist, say 5,
				// or failing that the first entry with X's URI. An index not valid in syncPlaylist
				// leaves its current index alone.
				if (i == -1 || !AudioItem.areSame(audioPlaylist.getItem(i), audioService.getCurrentItem()))
				{
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null)
					{
						i = syncPlaylist.indexOf(currentTrack);
						if (i == -1)
						{
							i = syncPlaylist.indexOfUri(currentTrack.uri);
						}
					}
					else
					{
						i = -1;
					}
				}
				if (syncPlaylist.isValidIndex(i))
				{
					syncPlaylist.setCurrentIndex(i);
				}
			}
			// Carry over the playing state of the service's playlist
			syncPlaylist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(syncPlaylist);
		audioService.playerType = 1;
	}
}

/**
 * Creates the adapter on the first call and otherwise swaps its playlist, scrolls to the row saved
 * by saveListPosition (0 if none), then starts any pending playback once the service is bound.
 * Example: AutoPlayTrack 2 plays track 2 only if the service is stopped, or paused on another
 * playlist; the index is dropped either way.
 */
private void refreshList()
{
	boolean playing;
if (trackList == null)
{
// The main layout may have not been inflated yet - abort
return;
}
	// Find out if the layout already exists
if (trackList.getAdapter() == null)
	{
	// Instantiate and populate track list adapter
	trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio213914));
	}
	else
	{
		// Get the adapter and update it
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null){adapter.setPlaylist(playlist);
		}
	}
	// Retrieve the last saved list position from preferences
SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
	// Scroll down to that position, so the user can continue browsing the list
	if (sharedPref != null){int listIndex = sharedPref.getInt("listIndex", 0);
	if (listLayoutManager != null)
		{
		listLayoutManager.scrollToPosition(listIndex);
		}
	}
	if (playlist != null && audioService != null)
	{
		if (autoPlayTrack >= 0)
	{
	// Playback is set to start on a particular track index, but only if
		// the track is not already playing
		playing = playlist.isSamePlaylist(audioService.getPlaylist());
		if ((audioService.isStopped() || (audioService.isPaused() && !playing)))
		{
			playTrack(autoPlayTrack);
		}
		autoPlayTrack = -1;
	}
	else
	{
		// Without an auto-play index, a pending start plays track 0 under the same
		// stopped-or-paused-elsewhere condition.
		if (!startPlaybackPending)
		{
			return;
		}
		playing = playlist.isSamePlaylist(audioService.getPlaylist());
		if ((audioService.isStopped() || (audioService.isPaused() && !playing)))
		{
			playTrack(0);
		}
	}
		startPlaybackPending = false;
	}

}

/**
 * Seeds the manager with a playlist carrying the shared key, manual trigger and stored modes, then
 * sends an EXPAND intent with the resource array ids, the JSON file name and SAVE_AFTER_EXPANDING
 * set. PlaylistManagerReceiver stops the animation started here on PLAYLIST_EXPANDED or an
 * ERROR_EXPANDING status.
 */
private void expandPlaylist()
{
	Intent intent;
	Playlist.PlaylistExpander expander;
	intent = new Intent("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio213914_PlaylistManager.class);
	expander = new Playlist.PlaylistExpander(this);
	expander.key = "Audio213914/playlist_690955_673461_213914";
	expander.trigger = Playlist.ExpandTrigger.MANUAL;
	expander.shuffleMode = getShuffleMode();
	expander.repeatMode = getRepeatMode();
	expander.ownerClass = getClass().getName();
	Audio213914_PlaylistManager.setCurrentPlaylist(expander.build());
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213914_track_files);
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213914_track_titles);
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213914_track_descriptions);
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213914_track_types);
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213914_playlist.json");
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshAnimation();
}

/**
 * Stores the first fully visible row under listIndex in the activity's private preferences; when
 * no row is fully visible the layout manager gives -1 and 0 is stored. commit writes
 * synchronously.
 */
private void saveListPosition()
{
	int listIndex ;
	SharedPreferences sharedPref;
	SharedPreferences.Editor editor;
	if (listLayoutManager != null)
	{
		listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}
		sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			editor = sharedPref.edit();
				if (editor != null)
				{
				editor.putInt("listIndex", listIndex);
				editor.commit();
				}
		}
	}
}

private void startRefreshAnimation()
{
	// Without a menu item yet, remember to start once the menu is created
	if (refreshMenuItem != null)
	{
		MenuItemCompat.expandActionView(refreshMenuItem);
		showRefreshProgress = false;
	}
	else
	{
		showRefreshProgress = true;
	}
}

/**
 * Also clears any deferred start, so a menu created later does not animate.
 */
private void stopRefreshAnimation()
{
	if (refreshMenuItem != null)
	{
		MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	showRefreshProgress = false;
}

/**
 * Asks the manager to LOAD the saved JSON file with maxAge as MAX_AGE_MILLISECS;
 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, the latter by starting an
 * expansion.
 */
private void loadPlaylist(long maxAge)
{
	Intent intent = new Intent("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.action.LOAD", null, this, Audio213914_PlaylistManager.class);
	String filename = "Audio213914_playlist.json";
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", filename);
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(intent);
}

/**
 * The manager's current playlist is set to this activity's playlist before the SAVE intent is
 * sent.
 */
private void savePlaylist()
{
	Intent intent = new Intent("com.lanvotix.jarangoyang.Audio213914.PlaylistManager.action.SAVE", null, this, Audio213914_PlaylistManager.class);
	String filename = "Audio213914_playlist.json";
	intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", filename);
	Audio213914_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}

/**
 * Transport buttons: play hands the playlist to the service and plays its current index (0 without
 * a playlist); prev and next go to the service only while it plays this playlist, otherwise they
 * move the selection locally and redraw; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, with a
 * toast each time.
 */
@Override
public void onClick(View view)
{
if (view == null){

return;
}switch (view.getId())
	{

	case R.id.play:
		if (audioService != null)
		{
	audioService.setPlaylist(playlist);
	audioService.playerType = 1;
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
		startService(intent);
		getEventName();
		getActivityTitleForAnalytics();
		}

		break;
	case R.id.pause:
		if (audioService != null)
		{
		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}

		break;
	case R.id.stop:
		if (audioService != null)
		{
		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}

		break;
	case R.id.prev:
		if (isPlayingThisPlaylist())
		{
		startService(new Intent(audioService.getPrevAction(), null, this, audioService
				.getClass()));
		}
		else if (playlist != null)
		{
		// Select the previous track
		playlist.previous();
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		}
		else
		{
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
			.show();
		}

		break;
	case R.id.next:
		if (isPlayingThisPlaylist())
		{
		startService(new Intent(audioService.getNextAction(), null, this, audioService
				.getClass()));
		}
		else if (playlist != null)
		{
		// Select the next track
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		}
		else
		{
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
			.show();
		}

		break;
	case R.id.indicator_shuffle:
		// Toggle shuffle mode
		String message;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
		{
		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		message = getString(R.string.audio_shuffle_is_on);
		}
		else
		{
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		message = getString(R.string.audio_shuffle_is_off);
		}
		break;
	case R.id.indicator_repeat:
		// Cycle through the repeat modes
		Playlist.RepeatMode mode = getRepeatMode();
		switch (mode)
		{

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
		break;
	default:
		break;
	}
}

/**
 * Looks the time view up lazily and keeps it; without a time_current view in the layout the text
 * is dropped.
 */
private void setCurrentTimeText(String text)
{
	if (currentTimeView == null)
	{
		currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	if (currentTimeView != null)
	{
		currentTimeView.setText(text);
	}
}

/**
 * Both buttons report to yesListener, which tells them apart by its which argument; the back key
 * goes to cancelListener.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener,
	    DialogInterface.OnCancelListener cancelListener)
{
	new AlertDialog.Builder(this)
	.setMessage(message)
	.setPositiveButton(android.R.string.ok, yesListener)
	.setNegativeButton(android.R.string.cancel, yesListener)
	.setOnCancelListener(cancelListener)
	.create().show();
}

/**
 * Before API 23 (M) this permission is granted at install, so true is returned.
 */
private boolean canWriteSettings()
{
	boolean canWriteSettings = true;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	{
		canWriteSettings = Settings.System.canWrite(this);
	}
	return canWriteSettings;
}

/**
 * Stores the request before asking, because the answer arrives later in onActivityResult; OK opens
 * the system write-settings screen for this package, and any other button or cancel clears the
 * request.
 */
private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
{
	pendingRequestType = requestCode;
	pendingItemIndex = itemIndex;
	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
	{
		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			// Button on right
			case DialogInterface.BUTTON_POSITIVE:
				// Launch the settings activity to change this permission
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.lanvotix.jarangoyang"));
				startActivityForResult(intent, REQUEST_WRITE_PERMISSIONS);
				break;
			// Left button
			case DialogInterface.BUTTON_NEGATIVE:
			// Button in middle or canceled
			default:
				// Clear request variables
				pendingRequestType = -1;
				pendingItemIndex = -1;
				break;
			}
		}
	}, new DialogInterface.OnCancelListener()
	{
		@Override
		public final void onCancel(DialogInterface dialog)
		{
			// Clear request variables
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	});
}

/**
 * Last step before setting a sound: with storage permission it calls setAsSound at once and clears
 * the request; without it, it requests WRITE_EXTERNAL_STORAGE with the sound request code, first
 * showing an explanation when the system says one is due. A grant comes back through
 * onRequestPermissionsResult.
 */
private void ensureStoragePermissionThenSet(int requestCode, int itemIndex)
{
	pendingRequestType = requestCode;
	pendingItemIndex = itemIndex;
	if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	{
	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
	{
			showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
			switch (which)
			{
			// Button on right
			case DialogInterface.BUTTON_POSITIVE:
			// Request the permission again
			ActivityCompat.requestPermissions(Audio213914.this,
			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
			break;
			// Left button
			case DialogInterface.BUTTON_NEGATIVE:
			// Button in middle or canceled
			default:
			// Clear request variables
			pendingRequestType = -1;
			pendingItemIndex = -1;
			break;
			}
			}
			}, new DialogInterface.OnCancelListener()
				{
						@Override
			public final void onCancel(DialogInterface dialog)
			{
			// Clear request variables
			pendingRequestType = -1;
			pendingItemIndex = -1;
			}
			});
	}
	else
	{
	// Request file save permission
			ActivityCompat.requestPermissions(this,
					new String[]
			{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		}
	else
		{
		// Call setAsSound()
		switch (requestCode)
		{
		case REQUEST_CODE_RINGTONE:
			setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_NOTIFICATION:
		setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_ALARM:
		setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
		break;
		}
		// Clear request variables because the request is complete
			pendingRequestType = -1;
		pendingItemIndex = -1;
		}
	}

/**
 * A device reporting PHONE_TYPE_NONE has no phone; a missing TelephonyManager counts as having
 * one.
 */
private boolean hasPhone()
{
	TelephonyManager tm;
	int phoneType;
	tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	if (tm != null)
	{
		phoneType = tm.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
	}
	return true;
}

/**
 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
 * item is not a stream and, for ringtones, that the device has a phone; each failure shows its own
 * toast. A passing item goes to SetRingtoneService with the playlist folder and sound type.
 */
private void setAsSound(int itemIndex, int soundType)
{
	String state = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(state))
	{
	// Make sure the user's playlist is not null or empty
	if (playlist != null)
	{
	AudioItem selectedItem = null;
	if (playlist.isValidIndex(itemIndex))
	{
	selectedItem = playlist.getItem(itemIndex);
	}
	if (selectedItem != null)
	{
	// A live stream cannot be set as a sound
	if (selectedItem.source.isStream())
	{
	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
			Toast.LENGTH_LONG).show();
	return;
	}
	// Make sure there is a phone if setting a ringtone
	if (!(hasPhone()) && soundType == RingtoneManager.TYPE_RINGTONE)
	{
	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
			.show();
	return;
	}
	Intent intent = new Intent(this, SetRingtoneService.class);
	intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM", selectedItem);
	intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE", soundType);
	startService(intent);
	}
	else
	{
	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
	}
	else
	{
	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	}
	else
	{
// Must be able to write sound files to be able to set the ringtone
			Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
	Toast.LENGTH_LONG).show();
		}
	}

/**
 * Builds the long-press menu for a valid track: the group id names the action and the item id
 * carries the track index, which onContextItemSelected decodes. The ringtone entry also needs a
 * phone. An invalid index gives an empty menu.
 */
@Override
public final void onCreateTrackContextMenu(ContextMenu menu, int index)
{
	if (playlist != null && playlist.isValidIndex(index))
	{
		AudioItem selectedItem = playlist.getItem(index);
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasPhone())
		{
			menu.add(REQUEST_CODE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(REQUEST_CODE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(REQUEST_CODE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
}

/**
 * Negative indexes are ignored; any other tap plays that track.
 */
@Override
public final void onItemClick(int itemIndex)
{
	if (itemIndex < 0)
	{
		return;
	}
	playTrack(itemIndex);
	getEventName();
	getActivityTitleForAnalytics();
}

/**
 * Selects the index, then sends PLAY with it only when the adapter has an item there and the
 * service is set; the playlist is handed to the service first so the index refers to it. The title
 * view is forgotten so setStatusText looks it up again, and a lost binding is renewed with the
 * same intent.
 */
private void playTrack(int index)
{
	if (playlist != null)
	{
		playlist.setCurrentIndex(index); // Set selected position
	}
	PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
	AudioItem item = adapter != null ? adapter.getItem(index) : null;
	if (item != null && audioService != null)
	{
		audioService.setPlaylist(playlist);
		audioService.playerType = 1;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
		    .getClass());
		intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", index);
		startService(intent);
		trackTitleView = null;
		if (!serviceBound)
		{
			serviceStartRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}
}

/**
 * Keeps the text in statusText for saving and writes it to the title view, found lazily; before
 * that view exists only statusText changes.
 */
private void setStatusText(String text)
{
	statusText = text;
	if (trackTitleView == null)
	{
		trackTitleView = (TextView) findViewById(R.id.track_title);
	}
	if (trackTitleView != null)
	{
		trackTitleView.setText(text);
	}
}

/**
 * The dialog work is posted to the handler, created with the activity, so this can be called from
 * a lookup callback: the progress dialog is removed, the fields are filled, the scroll offset is
 * reset and the info dialog is shown.
 */
void showTrackInfo(final AudioItem item, final DialogResult result)
{
	// Clear variables
	infoLoader = null;
	pendingTrackInfoItem = null;
	if (handler != null)
	{
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				fillTrackInfo(item, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewUri(item.uri);
			}
		});
	}
}

/**
 * False without a bound cache service or with an empty file name; otherwise the cache service
 * turns the name into a path that is checked on disk.
 */
private boolean isFileCached(String filename)
{
	if (audioCacheService != null && filename != null && filename.length() > 0)
	{
		File file = new File(audioCacheService.getItemPath(filename));
		return file.exists();
	}
	else
	{
		return false;
	}
}

/**
 * Without lookup data only the title and description are set and the status text is empty. With
 * data, the lookup's title follows the item title after a blank line, e.g. "Station" and "Live"
 * give "Station", two line separators, "Live", and the status block lists online state, listeners,
 * peak, maximum and bitrate. Artist, album and year are always blanked, so their sections stay
 * hidden.
 */
private void fillTrackInfo(AudioItem item, DialogResult dialogResult)
{
	String nl, allInfo;
	// Fill and set the dialog
	if (dialogResult != null && dialogResult != DialogResult.empty())
	{
		nl = System.getProperty("line.separator");
		trackTitle = dialogResult.getTitle().length() > 0 ? item.title + nl + nl + dialogResult.getTitle()
				: item.title;
		allInfo = getString(dialogResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ nl;
		allInfo += getString(R.string.metadata_current_listeners, dialogResult.currentListeners,
				dialogResult.uniqueListeners)
				+ nl;
		allInfo += getString(R.string.metadata_peak_listeners, dialogResult.peakListeners) + nl;
		allInfo += getString(R.string.metadata_max_listeners, dialogResult.maxListeners) + nl;
		allInfo += getString(R.string.metadata_bitrate, dialogResult.bitrate);
	}
	else
	{
		trackTitle = item.title;
		allInfo = "";
	}
	trackShoutcast = allInfo;
	trackArtist = "";
	trackAlbum = "";
	trackYear = "";
	trackDescription = item.description;
}

/**
 * Builds share text. For example, title "Song", artist "A", no album, year "1999" and a shareable
 * uri "u" gives "Song (A, 1999) u", wrapped in listening_to. Without a title, only the uri is used;
 * with neither the text is empty, and the caller shares the station label.
 */
private String formatNowPlaying(AudioItem item)
{
	String description, artistList;
	boolean noAlbum, noArtists, noYear;
	description = "";
	if (item != null)
	{
		String title = item.title;
		if (title != null && title.length() > 0)
		{
			description = title;
			artistList = item.artist;
			String albumName = item.album;
			String year = item.year;
			noArtists = artistList == null || artistList.length() == 0;
			noAlbum = albumName == null || albumName.length() == 0;
			noYear = year == null || year.length() == 0;
			// The parenthesis appears only when artist, album or year is set; album "B" alone
			// gives "Song (B)", artist "A" with year "1999" gives "Song (A, 1999)".
			if (!(noAlbum && noArtists && noYear))
			{
				description += " (";
				if (!noArtists)
				{
					description += artistList;
					if (!noAlbum)
					{
						description += ", " + albumName;
					}
					if (!noYear)
					{
						description += ", " + year;
					}
				}
				else if (!noAlbum)
				{
					description += albumName;
					if (!noYear)
					{
						description += ", " + year;
					}
				}
				else if (!noYear)
				{
					description += year;
				}
				description += ")";
			}
			if (item.hasShareableUri())
			{
				if (description.length() > 0)
				{
					description += " ";
				}
				description += item.uri;
			}
		}
		else if (item.uri != null
				&& item.uri.length() > 0)
		{
			// The URI is used here even when it is not shareable.
			description = item.uri;
		}
	}
	return description.length() > 0 ? getString(R.string.listening_to, description) : "";
}

/**
 * Applies the mode to the service and the playlist and stores it under REPEAT_MODE, the key
 * getRepeatMode reads, so the choice survives restarts; a non-empty message is shown through one
 * reused toast whose text is replaced on each call.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
{
	if (audioService != null)
	{
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null)
	{
	playlist.repeatMode = repeatMode;
	}
	SharedPreferences sharedPref = getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", Context.MODE_PRIVATE);
	if (sharedPref != null)
	{
	SharedPreferences.Editor editor = sharedPref.edit();
	if (editor != null)
	{
	editor.putString("REPEAT_MODE", repeatMode.name());
	editor.commit();
	}
	}
	if (message != null && message.length() > 0)
	{
	if (message != null && message.length() > 0)
	{
	if (statusToast == null)
	{
	statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}
	if (statusToast != null)
	{
	statusToast.setText(message);
	statusToast.show();
	}
	}
	}
}

/**
 * The stored name wins, with OFF as the default when nothing is stored; Enum.valueOf throws
 * IllegalArgumentException for a stored name matching no constant. The playlist and service are
 * consulted only when the preferences object is null.
 */
private Playlist.RepeatMode getRepeatMode()
{
	Playlist.RepeatMode repeatMode;
	SharedPreferences sharedPref;
	String name;
	repeatMode = null;
	// Retrieve the mode from the preferences
	sharedPref = getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", Context.MODE_PRIVATE);
	if (sharedPref != null)
	{
	name = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	repeatMode = Playlist.RepeatMode.valueOf(name);
	}
	if (repeatMode == null)
	{
	if (playlist != null)
	{
		repeatMode = playlist.repeatMode;
		}
	else if (audioService != null)
		{
		repeatMode = audioService.getRepeatMode();
		}
		else // Give up and return the default value
		{
		repeatMode = Playlist.RepeatMode.OFF;
		}
	}
	return repeatMode;
	}

private Playlist.ShuffleMode getShuffleMode()
{
	Playlist.ShuffleMode shuffleMode;
	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	if (shuffleMode == null)
	{
	if (playlist != null)
		{
		shuffleMode = playlist.shuffleMode;
		}
	else if (audioService != null)
		{
		shuffleMode = audioService.getShuffleMode();
		}
		else // Give up and return the default value
		{
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
	}
	return shuffleMode;
}

private boolean isNewUri(String url)
{
	// True when url differs from lastFailedUri; a null url is never a new failure.
	return url != null && !url.equals(lastFailedUri);
}

}
