/*
 * Shows a list of audio tracks, built from resource arrays or from a playlist file, and drives
 * playback by binding to a playback service and sending it play, pause, stop, previous and next
 * intents. Loading, expanding and saving the playlist are handed to Audio213990_PlaylistManager,
 * whose results return as local broadcasts; PlaylistManagerReceiver swaps in the new playlist,
 * syncs it with the playback service and redraws the RecyclerView. The track context menu can set
 * a track as ringtone, notification or alarm sound, first through the write-settings screen and
 * then the storage permission, with the pending choice kept in pendingRequestCode and
 * pendingTrackPosition across the prompts. Track-info dialogs start background lookups, and their
 * text survives recreation through saved instance state. onStart binds the service and registers
 * three receivers, and onStop saves an expandable playlist, unbinds and unregisters them.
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
 * Implements the transport-button clicks and the adapter's row-select and context-menu callbacks;
 * updatePlaylistView passes this instance to PlaylistAdapter as each of those listeners.
 */
public class Audio213990 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Sentinel for "nothing pending" in pendingRequestCode and pendingTrackPosition, and the
     * default read for the AutoPlayTrack launch extra. onContextItemSelected also hands a menu
     * item whose id equals it to the superclass, because item ids carry row positions and a
     * position is never negative.
     */
    private static final int NO_REQUEST = -1;
    /**
     * The three storage request codes equal the context-menu group ids 1, 2 and 3.
     * ensureStoragePermissionThenSet can therefore pass the group id straight through as the
     * permission request code, and onRequestPermissionsResult switches on the same values to
     * choose the RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_STORAGE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before it
     * resumes the ringtone chain.
     */
    private static final int REQUEST_SETTINGS = 50;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is sent as the max age with the load
     * request in onCreate and onRestart.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * File name sent in every load, save and expand request to the playlist manager, and in the
     * load intent built for a download with autoplay.
     */
    private static final String PLAYLIST_FILENAME = "Audio213990_playlist.json";
    /**
     * Key given to every PlaylistExpander built here, both the one in onCreate and the one in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio213990/playlist_690955_673461_213990";
    /**
     * Name of the shared-preferences file that holds the persisted REPEAT_MODE, written by
     * setRepeatMode and read by getRepeatMode.
     */
    private static final String PLAYER_STATE_PREF_KEY = "com.lanvotix.jarangoyang.SoundBoardActivity";
    /**
     * Activity-preferences key for the first fully visible row, written by savePlaylistScroll and
     * read back by updatePlaylistView to scroll the list.
     */
    private static final String PLAYLIST_LIST_INDEX_PREF_KEY = "listIndex";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each key pairs with the
     * field of matching role below.
     */
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds refreshSpinning, whatever its text says, so a refresh spinner asked for before
     * recreation restarts once the menu exists.
     */
    private static final String STATE_KEY_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Extra keys on intents sent to the playback and cache services and read from the broadcasts
     * they send back.
     */
    private static final String EXTRA_TRACK_INDEX = "com.lanvotix.jarangoyang.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.lanvotix.jarangoyang.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYER_TYPE = "com.lanvotix.jarangoyang.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.lanvotix.jarangoyang.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.lanvotix.jarangoyang.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.lanvotix.jarangoyang.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.lanvotix.jarangoyang.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.lanvotix.jarangoyang.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TITLE = "com.lanvotix.jarangoyang.extra.TITLE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.lanvotix.jarangoyang.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lanvotix.jarangoyang.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Actions of requests sent to Audio213990_PlaylistManager, and the extra keys those requests
     * carry.
     */
    private static final String INTENT_CATEGORY_EXPAND = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.action.EXPAND";
    private static final String INTENT_CATEGORY_LOAD = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.action.LOAD";
    private static final String INTENT_CATEGORY_SAVE = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions from the playlist manager that PlaylistManagerReceiver filters for in
     * onStart.
     */
    private static final String ACTION_PLAYLIST_MANAGER_LOADED = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_NOT_LOADED = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_SAVED = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_EXPANDED = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast actions from the playback service that AudioServiceReceiver filters for.
     */
    private static final String ACTION_STATE_CHANGED = "com.lanvotix.jarangoyang.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.lanvotix.jarangoyang.broadcast.ERROR";

    /**
     * Broadcast actions and extras for SetRingtoneService; setTrackAsSound fills the three extras.
     */
    private static final String ACTION_RINGTONE_SET = "com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.lanvotix.jarangoyang.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions for binding the soundboard service, starting playback, and starting a cache download
     * or delete without a bound cache service.
     */
    private static final String INTENT_CATEGORY_START = "com.lanvotix.jarangoyang.soundboard.action.START";
    private static final String INTENT_CATEGORY_AUDIO_PLAY = "com.lanvotix.jarangoyang.audio.action.PLAY";
    private static final String INTENT_CATEGORY_SERVICE_DOWNLOAD = "com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD";
    private static final String INTENT_CATEGORY_SERVICE_DELETE = "com.lanvotix.jarangoyang.AudioCache.action.DELETE";

    private static boolean sFirstLaunch = true;
    /**
     * Shared across every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set from the binder in audioConnection and nulled in onDestroy. The binding is asynchronous,
     * so every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. Download and delete actions fall back to starting
     * AudioCacheService with an intent while it is null; cancel and progress reset need it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a pass over the playlist does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved across recreation and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog texts filled by showTrackInfo and restored in onCreate. onPrepareDialog
     * hides a section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is saved as a Parcelable, so a lookup cut short by
     * recreation starts again when the progress dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by the next isNewUri check on the UI
     * thread.
     */
    volatile String lastFailedUri;
    /**
     * True when the resource track types make the playlist expandable. It decides whether the list
     * comes from the manager (load, expand, save) or is built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first code path that
     * starts playback clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. During a configuration
     * change onPause runs first and the retain call runs later, so onDestroy still sees true and
     * leaves playback running.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while the menu keeps it; startRefreshAction and
     * stopRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can replay it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item is kept in the options menu; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; OK and cancel clear it, and it is
     * saved so the dialog can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheHandler;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text put in the track title view, kept even when the view is missing so
     * onSaveInstanceState can store it.
     */
    private String statusText;
    /**
     * Station label id, -1 until onCreate picks the default; the share text uses its label when no
     * track text is available.
     */
    int labelId = -1;
    /**
     * The context-menu group (1–3) and the row waiting on permission prompts, both NO_REQUEST when
     * nothing waits.
     */
    private int pendingRequestCode = NO_REQUEST;
    private int pendingTrackPosition = NO_REQUEST;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode, so a quick run of repeat taps updates one toast rather than queuing
     * several.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between connect and disconnect or unbind. serviceStartRequested is set
     * before each bindService call, so onStop unbinds exactly when a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Decide which entries onCreateTrackContextMenu adds and which groups onContextItemSelected
     * acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean showShareAction = false;
    /**
     * Current phase of the blinking time view, flipped on each blinker run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, compared in onPause to tell a rotation from leaving the
     * screen.
     */
    private int startRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when none; it wins over autoPlayOnStart
     * and is cleared once used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a LocalBinder whose serviceRef yields the service
            // instance; that reference can be null, hence the check below.
            Audio213990.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Audio213990.this.serviceBound = true;
            // The service can outlive this activity and may already hold a playlist. If that
            // playlist isSamePlaylist ours, the service's instance is adopted so the list shows the
            // service's current track. A different non-empty playlist is left untouched. An empty
            // or missing one is replaced by ours.
            if (Audio213990.this.playlist != null && Audio213990.this.audioService != null) {
                Playlist servicePlaylist = Audio213990.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio213990.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio213990.this.playlist = servicePlaylist;
                        // playerType is set to 1 and autoplay turned off wherever this activity
                        // hands the service a playlist or commands it.
                        Audio213990.this.audioService.playerType = 1;
                        Audio213990.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio213990.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio213990.this.audioService.setPlaylist(Audio213990.this.playlist);
                    Audio213990.this.audioService.playerType = 1;
                    Audio213990.this.audioService.setAutoPlay(false);
                }
                // Autoplay runs here only if the playlist already exists. An expandable list that
                // is still loading has a null playlist, so updatePlaylistView does the autoplay
                // when the playlist arrives. An explicit track wins and returns early, and both
                // flags are cleared so a later reconnect does not play again.
                if (Audio213990.this.autoPlayTrack >= 0) {
                    Audio213990.this.playTrackAt(Audio213990.this.autoPlayTrack);
                    Audio213990.this.autoPlayTrack = -1;
                    Audio213990.this.autoPlayOnStart = false;
                    return;
                }
                if (Audio213990.this.autoPlayOnStart) {
                    Audio213990.this.playTrackAt(0);
                    Audio213990.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio213990.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio213990.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Audio213990.this.cacheServiceBound = true;
            // The current file name is set before the activity's own cache file is loaded, in that
            // order on every connect.
            Audio213990.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio213990.this.cacheService.loadCache("Audio213990_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio213990.this.cacheServiceBound = false;
            // Also drops cacheHandler.
            Audio213990.this.cacheHandler = null;
        }
    };

    // Toggles the visibility of the current time view.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // While the time view has not been looked up yet nothing changes, and the flag does
            // not flip either, so the blink phase waits for the view.
            if (Audio213990.this.timeCurrentView != null) {
                Audio213990.this.timeCurrentView.setVisibility(
                        Audio213990.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Audio213990.this.timeVisible = !Audio213990.this.timeVisible;
            }
        }
    });

    // Updates the seek bar and the time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio213990.this.audioService != null) {
                if (Audio213990.this.seekBar != null) {
                    int position = Audio213990.this.audioService.getPosition();
                    // -1 means the service has no position. The bar is still set to it, and the
                    // time text is reset to 0:00 rather than formatted.
                    if (position != -1) {
                        Audio213990.this.seekBar.setProgress(position);
                        Audio213990.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Audio213990.this.seekBar.setProgress(position);
                        Audio213990.this.setTimeText("0:00");
                    }
                    // Reposts itself on the seek bar every 1000 ms only while playing, so the loop
                    // ends by itself on pause or stop and must be posted again to restart. It also
                    // stops if onStop has nulled the seek bar.
                    if (Audio213990.this.audioService.isPlaying()) {
                        Audio213990.this.seekBar.postDelayed(Audio213990.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getAnalyticsEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 is ignored and the previous toolbarColor kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same contentAdLayout that onCreate also fills.
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored rather than passed to
        // playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Adds entries only for a valid row. Each entry's group id selects the action in
        // onContextItemSelected, and its item id carries the row position, so position reaches the
        // handler without other state.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony hardware, as judged by hasCellularPhone.
        if (this.ringtoneMenuEnabled && hasCellularPhone()) {
            contextMenu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play always hands the service this playlist first, replacing whatever it held, and
        // starts at the current index, or at 0 without a playlist. Pause and stop are sent
        // whatever playlist the service holds.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves itself. Otherwise only the local
            // current index moves and the list is redrawn, without starting playback.
            if (isPlayingOurPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting each step and
            // showing its toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu, and the group id is the
        // action.
        int position = item.getItemId();
        if (position == NO_REQUEST) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // Groups 1–3 run a chain: the write-settings check, then the storage permission, then
            // setTrackAsSound. When settings are not writable the chain continues from
            // onActivityResult; when storage is missing it continues from
            // onRequestPermissionsResult.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack returns an empty string for a track with neither title
                            // nor URI, and that case takes the generic text.
                            String trackDescription = describeTrack(audioItem);
                            // An empty description is replaced by the generic listening text
                            // carrying the station label for labelId.
                            String shareMessage = trackDescription.length() == 0
                                    ? getString(R.string.listening_to,
                                    StationLabels.getLabel(this, this.labelId))
                                    : trackDescription;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog. The lookup itself starts in
            // onPrepareDialog, which reads pendingTrackInfoItem, so the order of these two steps
            // matters.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(position);
                    if (infoItem != null) {
                        this.pendingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads with autoplay. A play intent for this row is wrapped in a PendingIntent
            // that the cache service fires after the download, and a second PendingIntent that
            // reloads the playlist file rides inside it. Only cacheable, non-stream items qualify.
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isStream()) {
                        // Each PendingIntent gets a fresh request code. The platform matches
                        // PendingIntents by intent and request code but not by extras, so a reused
                        // code with flags 0 would return an earlier one carrying stale extras.
                        int downloadRequestCode = RequestCodes.next();
                        Playlist currentList = this.playlist;
                        String downloadTitle = downloadItem.title;
                        intent = new Intent(INTENT_CATEGORY_AUDIO_PLAY, null, this,
                                AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                        if (currentList != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, currentList.id);
                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio213990_PlaylistManager.getActionPrefix());
                        if (downloadTitle != null && !downloadTitle.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, downloadTitle);
                        }
                        Intent loadPlaylistIntent = Audio213990_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);
                        PendingIntent audioPendingIntent = PendingIntent.getService(this, downloadRequestCode, intent, 0);
                        // If no PendingIntent is obtained, a toast is shown and the menu event
                        // still counts as handled.
                        if (audioPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise AudioCacheService is
                        // started with the same URI, autoplay flag and PendingIntent as extras.
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(downloadItem.uri, false, true, audioPendingIntent);
                        } else {
                            intent = new Intent(INTENT_CATEGORY_SERVICE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, audioPendingIntent);
                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads without autoplay, through the bound service or a started
            // AudioCacheService, under the same cacheable and non-stream rule.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(downloadItem.uri);
                        } else {
                            intent = new Intent(INTENT_CATEGORY_SERVICE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(position);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both groups play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(position);
                break;
            case 16:
                // Pause and stop act only when the service is playing this playlist and the
                // position is its current track. A menu opened on this list therefore never pauses playback
                // of another list.
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop uses the same guard as pause: only this playlist's current track.
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restarts a track from the beginning. The current track of this playing list seeks to
            // 0 and its stored progress is cleared. Any other row only has its stored progress
            // cleared, which needs the cache service. The list is redrawn only when one of these
            // changed something.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean requiresRefresh = false;
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        requiresRefresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                        requiresRefresh = true;
                    }
                    if (requiresRefresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a started
            // AudioCacheService with the URI.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(position);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(deleteItem.uri);
                        } else {
                            intent = new Intent(INTENT_CATEGORY_SERVICE_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the event handled, even when a guard skipped its action.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // Inflates a new content view for each creation and keeps it in trackInfoView for
            // onPrepareDialog. OK and cancel both clear showingTrackInfo, so saved state does not
            // reopen a dismissed dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btnId) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling the progress dialog cancels the running lookup, forgets its item and
            // removes the managed dialog. It does this only when a task exists.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio213990_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // labelId is -1 until here, then takes the default label id.
        if (this.labelId == -1) {
            this.labelId = StationLabels.getDefaultId(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was pending
        // before recreation, and it changes the load request below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastFailedUri = savedInstanceState.getString(STATE_KEY_LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            // Puts the saved status text back in the title view.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean(STATE_KEY_REFRESH_SPINNING);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        }
        boolean launchFromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launch extra is read only on first creation, so recreation does not replay the
            // launch track.
            if (savedInstanceState == null)
                this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", NO_REQUEST);
            launchFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is wanted only on a fresh launch that did not come from a
        // notification.
        this.autoPlayOnStart = savedInstanceState == null && !launchFromNotification;
        // When the manager is not busy, an expandable list is requested from the manager and
        // arrives later by broadcast. A fixed list is built here from the four resource arrays and
        // shown at once.
        if (!Audio213990_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio213990_track_types,
                    R.array.Audio213990_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Sends one day as the max age normally, and 0 when a track-info dialog is showing
                // or being restored.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? DEFAULT_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.key = PLAYLIST_ID;
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio213990_track_files,
                        R.array.Audio213990_track_titles,
                        R.array.Audio213990_track_descriptions,
                        R.array.Audio213990_track_types);
                playlistExpander.trigger = Playlist.ExpandTrigger.MANUAL;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClass = this.getClass().getName();
                this.playlist = playlistExpander.build();
                updatePlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flags are computed only on first creation,
            // since saved state already holds them otherwise. An expansion in progress restarts
            // the spinner.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio213990_track_types,
                        R.array.Audio213990_track_files);
            }
            if (Audio213990_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the starting rotation for onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.startRotation = display.getRotation();
        }
    }

    // True if the cached file for the given path exists.
    private boolean isCachedFile(String cachePath) {
        // Needs the bound cache service and a non-empty path. The path goes through getItemPath
        // before the file check, and CacheSyncTask calls this from its background thread.
        return this.cacheService != null && cachePath != null && cachePath.length() > 0
                && new File(this.cacheService.getItemPath(cachePath)).exists();
    }

    /**
     * Records the pending group and row first, because the rationale dialog and
     * onRequestPermissionsResult both read them later. With the permission granted the sound is
     * set at once and the pending state cleared. Otherwise the request uses the group id, 1 to 3,
     * as its code, so the result lands in the matching case.
     */
    private void ensureStoragePermissionThenSet(int groupId, int position) {
        String requestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        this.pendingRequestCode = groupId;
        this.pendingTrackPosition = position;
        if (ContextCompat
                .checkSelfPermission(this, requestPermission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    requestPermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio213990.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = NO_REQUEST;
                                        pendingTrackPosition = NO_REQUEST;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = NO_REQUEST;
                                pendingTrackPosition = NO_REQUEST;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {requestPermission },
                        groupId);
            }
        } else {
            // Maps the group id to the RingtoneManager type; any other value does nothing.
            switch (groupId) {
                case REQUEST_PERMISSION_STORAGE_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_STORAGE_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_STORAGE_ALARM_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = NO_REQUEST;
            this.pendingTrackPosition = NO_REQUEST;
        }
    }

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Asks the manager to load the playlist file, sending the given max age in milliseconds;
        // the result returns as a broadcast.
        Intent intent = new Intent(INTENT_CATEGORY_LOAD, null, this,
                Audio213990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the lookup callbacks, which may run off the main thread. The task and item are
     * cleared at once, and all dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final DialogResult metadata) {
        // Cleared before posting: the lookup is over.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfo = "";
                    // The metadata is compared by reference against DialogResult.empty(); that
                    // value or null gives a title-only dialog.
                    if (metadata != null && metadata != DialogResult.empty()) {
                        String br = System.getProperty("line.separator");
                        // A non-empty metadata title is appended after a blank line. For example,
                        // item title "Song" and metadata title "Live" give "Song", line break,
                        // line break, "Live".
                        trackInfoTitle = metadata.getTitle().length() > 0 ? item.title
                                + br + br + metadata.getTitle() : item.title;
                        StringBuilder trackInfoBuilder = new StringBuilder();
                        // Builds five lines: online status, current and unique listeners, peak,
                        // max and bitrate, joined with the platform line separator.
                        trackInfoBuilder
                                .append(
                                        getString(metadata.online == 0 ?
                                                R.string.metadata_status_offline :
                                                R.string.metadata_status_online))
                                .append(br)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(br)
                                .append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners))
                                .append(br)
                                .append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners))
                                .append(br)
                                .append(getString(R.string.metadata_bitrate,
                                        metadata.bitrate));
                        trackInfo = trackInfoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections,
                    // and the scroll resets to the top for a new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on which button was pressed; the cancel
        // listener covers back or tapping outside.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isNewUri(String url) {
        // Null is never new. A URI equal to lastFailedUri is not new either, so a stream whose
        // status failed before is not fetched again.
        return url != null && !url.equals(lastFailedUri);
    }

    // Hands the playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service plays a list that is not this.playlist, the new list must be the same
        // playlist, or the method returns without handing anything over. The service's current
        // index is kept if its item matches the service's current item. Otherwise the current item
        // is searched in the new list, first as an item and then by URI. For example, service
        // index 3 holding a different item than current, found at 5 in the new list, makes 5
        // current.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // This runs whenever the service has a playlist, including when the two lists are
                // equal, so the player state always comes from the service.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it is saved even when the view is missing.
        // The view is found lazily; playTrackAt and onStop null it to force a new lookup.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // Finds the time view lazily and does nothing when the layout has none.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        MenuItem shareMenuItem;
        // The share item stays, as an always-shown action, only when showShareAction is set;
        // otherwise it is removed.
        if (this.showShareAction) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. A spin requested before the
        // menu existed is started now through the held item.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode, with off as the default
        // entry.
        MenuItem repeatModeMenuItem = menu
                .findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubmenu.findItem(repeatModeMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    private void setTrackAsSound(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid row, item not a
        // stream, and telephony present for ringtones. Each failure ends in its own toast. Only
        // when all pass is SetRingtoneService started with the item, the playlist folder and the
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isStream()) {
                        String ringtoneType = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, this.playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int position) {
        if (this.playlist != null) {
            // The playlist's current index moves even when no service is bound, so a later play
            // button press starts from this row.
            this.playlist.setCurrentIndex(position);
        }
        AudioItem selectedPlaylistItem = null;
        // The item is taken from the adapter rather than the playlist, and nothing starts without
        // it or without the service.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedPlaylistItem = adapter.getItem(position);
        }
        if (selectedPlaylistItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            this.trackTitleView = null;
            // When not bound, the play intent itself is used to bind, and the flag makes onStop
            // unbind it.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll is saved before expanding, so updatePlaylistView restores the same
                // row when the new list arrives.
                this.savePlaylistScroll();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // With an active service the text is the current title in the listening text plus a
            // shareable URI, for example title "Song" and URI "U" giving listening_to("Song") + "
            // U". A service title equal to the no-track text is skipped. Without an active service
            // the current playlist item is described. Empty text falls back to the station label.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String currentTitle = this.audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(this.playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationLabels.getLabel(this, this.labelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Any id not handled above, or a repeat choice without a playlist, goes to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Playback stops when the activity is really destroyed; during a configuration change
        // retainingConfig keeps it running.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this,
                    this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStartRequested blocks a second bind while the first connection is still pending.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent serviceIntent = new Intent(INTENT_CATEGORY_START, null, this,
                    SoundboardService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so start and stop stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
                        filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver,
                        filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_MANAGER_LOADED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_SAVED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                        filter);
            }
        }
    }

    private void savePlaylistScroll() {
        if (this.layoutManager == null) {
            return;
        }
        // Stores the first fully visible row, or 0 when there is none. commit writes
        // synchronously, so the value is in place for updatePlaylistView.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PLAYLIST_LIST_INDEX_PREF_KEY, listIndex);
                editor.commit();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio213990_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only when a bind was requested, since unbinding a connection that was never
        // bound throws. Both flags reset so onStart binds again.
        if (this.serviceStartRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are looked up again after a restart. stopRefreshAction also clears
        // refreshSpinning.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops playback when the user leaves by the home key or similar, unless a configuration
        // change is under way.
        if (this.audioService != null && !this.retainingConfig && this.audioService.isPlaying()) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                    this.audioService.getClass());
            startService(intent);
        }
    }

    private void savePlaylist() {
        // Only the file name rides in the intent; the playlist itself goes to the manager through
        // its static setCurrentPlaylist.
        Intent intent = new Intent(INTENT_CATEGORY_SAVE, null,
                this, Audio213990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio213990_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-progress item is saved only when set, and onCreate treats its presence as a
        // lookup to restart.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        outState.putString(STATE_KEY_LAST_BAD7_HTML, this.lastFailedUri);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the stored
        // value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_KEY_REFRESH_SPINNING, this.refreshSpinning);
        outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While playing, an unchanged rotation means the activity is being left, not rotated, so
        // playback stops. After a rotation the values differ and playback goes on.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.startRotation == rotation) {
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
        }
        savePlaylistScroll();
        // Cleared here so that only a retain call after this pause marks the coming destroy as a
        // configuration change.
        this.retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this during a configuration change, after onPause.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo is set. Artist, album, year,
                // trackInfoShoutcast and description each show heading, line and text when
                // non-empty, and all three are GONE otherwise. A missing title shows the no-title
                // text.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = this.trackInfoTitle != null
                                && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView
                            .findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView .findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView
                            .findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is posted, so it runs after the new text has been
                            // laid out. It is applied only when a description is present.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            // Dispatch for the lookup: a non-stream asset gets AssetTrackInfoTask on an opened
            // descriptor, and another non-stream file gets FileTrackInfoTask on its URI. A stream
            // with a new URI gets RemoteTrackInfoTask, while a stream that failed before shows
            // title-only info at once. With no pending item an error runnable is posted.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (!item.source.isStream()) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoCallback taskListener = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
                                    taskListener);
                            this.trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = this.playlist.folder;
                                // An asset path is prefixed with the playlist folder when one is
                                // set, for example folder "sounds" and URI "a.mp3" giving
                                // "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            FileTrackInfoTask localTask = new FileTrackInfoTask(
                                    taskListener);
                            this.trackInfoTask = localTask;
                            localTask.execute(new String[] { item.uri });
                        }
                    } else if (this.isNewUri(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The listener remembers a stream whose status could not be had, so that
                        // isNewUri skips it next time.
                        RemoteTrackInfoTask fetchTask = new RemoteTrackInfoTask(
                                new TrackLookupListener(this, item));
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    } else {
                        this.showTrackInfo(item, DialogResult.empty());
                    }
                } else if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorTask(this));
                }
                return;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts. The manager's stored status decides: EXPANDED
        // requests a new expansion and SAVED a load subject to the one-day max age; other statuses
        // do nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio213990_PlaylistManager
                    .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(DEFAULT_MAX_AGE_MILLIS);
            }
        }
    }

    private void startRefreshAction() {
        // Before the menu exists the request is only recorded, and onCreateOptionsMenu replays it.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    private void stopRefreshAction() {
        // Always clears the recorded request, even without a menu item.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    private void expandPlaylist() {
        // The manager receives a seed playlist through its static setter and the four resource
        // array ids through extras, and is asked to save after expanding. The spinner runs until
        // an EXPANDED or ERROR_EXPANDING broadcast stops it.
        Intent intent = new Intent(INTENT_CATEGORY_EXPAND, null,
                getApplicationContext(), Audio213990_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_ID;
        playlistExpander.trigger = Playlist.ExpandTrigger.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        Audio213990_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio213990_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio213990_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio213990_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio213990_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        startRefreshAction();
    }

    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as all three listeners; later calls swap
        // its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio213990));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaylistScroll, or to 0.
            int listIndex = prefs.getInt(PLAYLIST_LIST_INDEX_PREF_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // An explicit autoplay track wins and returns early. In both branches the flags are
            // cleared even when playback did not start, so autoplay is tried only once.
            if (this.autoPlayTrack >= 0) {
                boolean alreadyPlaying = this.playlist.isSamePlaylist(
                        this.audioService.getPlaylist());
                // && binds tighter than ||. Autoplay runs when the service is stopped, or when it
                // is paused and not already playing this list.
                if (this.audioService.isStopped() || this.audioService
                        .isPaused() &&
                        !alreadyPlaying) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayOnStart = false;
                return;
            }
            if (this.autoPlayOnStart) {
                boolean alreadyPlaying =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService
                        .isPaused() && !alreadyPlaying) {
                    playTrackAt(0);
                }
                this.autoPlayOnStart = false;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service and the playlist and persists its enum name under
        // REPEAT_MODE. Menu selections pass null text and show no toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getSharedPreferences(PLAYER_STATE_PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The stored name goes through valueOf, with OFF as the default; a name that is no
        // RepeatMode constant throws IllegalArgumentException. The fallbacks below apply only when
        // no preferences object is returned.
        SharedPreferences prefs = this.getSharedPreferences(PLAYER_STATE_PREF_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private String describeTrack(AudioItem item) {
        String shareText = "";
        // Builds the title with details in parentheses, for example title "Song", album "A",
        // artist "B" and year "1999" giving "Song (A, B, 1999)"; artist only gives "Song (B)" and
        // year only "Song (1999)". A shareable URI is appended after a space. An empty title
        // yields just the URI, or nothing.
        if (item != null) {
            String description = item.title;
            if (description != null && description.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = description + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    description = details + ")";
                }
                if (item.hasShareableUri()) {
                    shareText = (description.length() > 0 ? description + " " : description) + item.uri;
                } else {
                    shareText = description;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The track text is wrapped in the listening text; an empty one stays empty, and the
        // callers share the station label.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) the settings permission is granted at install, so no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Records the pending choice, then offers the system write-settings screen for this
        // package. The answer returns through onActivityResult with REQUEST_SETTINGS, and any
        // refusal or cancel clears the pending state.
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.lanvotix.jarangoyang"));
                                startActivityForResult(intent,
                                        REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = NO_REQUEST;
                                pendingTrackPosition = NO_REQUEST;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = NO_REQUEST;
                        pendingTrackPosition = NO_REQUEST;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Checks canWriteSettings rather than resultCode, then resumes with the storage step only
        // if a choice is still pending; without the right the pending state is dropped.
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != NO_REQUEST &&
                        this.pendingTrackPosition != NO_REQUEST) {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = NO_REQUEST;
                pendingTrackPosition = NO_REQUEST;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The grant is read from the first result only; an empty array, as on an interrupted
        // request, counts as refused. Pending state is cleared for every request code, including
        // those passed to the superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = NO_REQUEST;
        this.pendingTrackPosition = NO_REQUEST;
    }

    private boolean isPlayingOurPlaylist() {
        // True only when the service holds a playlist that isSamePlaylist this one.
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null ||
                telephonyManager
                        .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. A state change redraws
     * the list, a position updates the bar and time, and an error message replaces the track
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio213990.this.isPlayingOurPlaylist()) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                RecyclerView.Adapter adapter = Audio213990.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (Audio213990.this.seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    Audio213990.this.seekBar.setProgress(position);
                    Audio213990.this.setTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMsg != null) {
                    Audio213990.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist becomes current
     * with the stored repeat and shuffle modes, is synced to the service and redrawn. A failed
     * load triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_MANAGER_LOADED.equals(action)) {
                // Decided before the swap, against the old playlist. A service without a playlist
                // counts as playing it. It can be true only when audioService was non-null here,
                // which the later setPlaylist call relies on.
                boolean alreadyPlaying = false;
                if (Audio213990.this.audioService != null) {
                    Playlist servicePlaylist = Audio213990.this.audioService.getPlaylist();
                    alreadyPlaying = servicePlaylist == null || servicePlaylist
                            .isSamePlaylist(
                                    Audio213990.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Audio213990.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio213990.this.getShuffleMode();
                Playlist playlist = Audio213990_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Audio213990.this.playlist = playlist;
                    Audio213990.this.playlist.repeatMode = repeatMode;
                    Audio213990.this.playlist.shuffleMode = shuffleMode;
                    Audio213990.this.syncServicePlaylist(Audio213990.this.playlist);
                    Audio213990.this.updatePlaylistView();
                    // A loaded list is saved back to the file again; the expanded branch below
                    // leaves saving to the manager, which was asked to save after expanding.
                    Audio213990.this.savePlaylist();
                    // syncServicePlaylist may return early without handing the list over, so a
                    // service already on this list is given the new instance here.
                    if (alreadyPlaying) {
                        Audio213990.this.audioService.setPlaylist(Audio213990.this.playlist);
                        Audio213990.this.audioService.playerType = 1;
                    }
                }
            } else if (ACTION_PLAYLIST_MANAGER_NOT_LOADED.equals(action)) {
                Audio213990.this.expandPlaylist();
            } else if (ACTION_PLAYLIST_MANAGER_EXPANDED.equals(action)) {
                boolean alreadyPlaying = false;
                if (Audio213990.this.audioService != null) {
                    Playlist servicePlaylist = Audio213990.this.audioService.getPlaylist();
                    alreadyPlaying = servicePlaylist == null || servicePlaylist
                            .isSamePlaylist(
                                    Audio213990.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Audio213990.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio213990.this.getShuffleMode();
                Playlist playlist = Audio213990_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Audio213990.this.playlist = playlist;
                    Audio213990.this.playlist.repeatMode = repeatMode;
                    Audio213990.this.playlist.shuffleMode = shuffleMode;
                    Audio213990.this.syncServicePlaylist(Audio213990.this.playlist);
                    Audio213990.this.updatePlaylistView();
                    if (alreadyPlaying) {
                        Audio213990.this.audioService.setPlaylist(Audio213990.this.playlist);
                        Audio213990.this.audioService.playerType = 1;
                    }
                }
                // The spinner stops after an expansion even when the manager returned no playlist.
                Audio213990.this.stopRefreshAction();
            } else if (ACTION_PLAYLIST_MANAGER_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String statusValue = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
                if (statusValue != null) {
                    // The status string goes through valueOf, so it must name a PlaylistStatus
                    // constant; only ERROR_EXPANDING stops the spinner.
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_EXPANDING:
                            Audio213990.this.stopRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Captures the activity and reads its fields, and calls the cache service, from the
         * background thread.
         */
        Audio213990 activity;

        CacheSyncTask() {
            activity = Audio213990.this;
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean modified = false;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService tempService = activity.cacheService;
                }
            } else {
                // Read once per pass: whether storage may be used and whether queued downloads
                // should resume.
                boolean cacheEnabled = CacheSettings.canUseStorage();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean alreadyPlaying = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty();
                    // state changes for the current item are then gated off by alreadyPlaying.
                    AudioItem currentItem = alreadyPlaying ? activity
                            .audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    int k = 0;
                    while (k < length && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(k);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean compatible = audioItem.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                boolean exists;
                                CacheItem item = activity.cacheService
                                        .getItem(uri);
                                // A flagged entry whose file is gone, or whose storage is
                                // disabled, loses its flag. A DOWNLOADED entry whose file exists
                                // gains the flag, and otherwise it falls back to NONE; either way
                                // it counts as a change.
                                if (item.flagged) {
                                    exists = cacheEnabled &&
                                            activity.isCachedFile(item.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    exists = cacheEnabled &&
                                            activity.isCachedFile(item.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheItemStatus status = item.status;
                                // With the queue on, QUEUED cacheable non-stream items are sent to
                                // download again. PLAYING or STREAMING entries become STOPPED
                                // unless they are the service's current item of this playlist.
                                if (queueEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!alreadyPlaying || !compatible) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The service's current item of this list then gets STREAMING or
                            // PLAYING while playing, or PAUSED while paused.
                            if (alreadyPlaying && compatible) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                        k++;
                    }
                } else {
                    // Without a playback service, only the flag and file reconciliation runs; play
                    // states are left alone.
                    int length = activity.playlist.size();
                    int k = 0;
                    while (k < length && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(k);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                boolean exists;
                                CacheItem item = activity
                                        .cacheService.getItem(uri);
                                if (item.flagged) {
                                    exists = cacheEnabled &&
                                            activity.isCachedFile(item.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    exists = cacheEnabled &&
                                            activity.isCachedFile(item.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                        k++;
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // Redraws only when not cancelled and something changed, and only while the list view
            // exists.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
