/*
 * Shows one audio playlist as a scrolling list and drives its playback through a bound playback
 * service, while a playlist manager service loads, expands and saves the playlist. onCreate either
 * builds the playlist directly from resource arrays or asks the manager to load or expand it, and
 * PlaylistManagerReceiver then installs the result and syncs the current track with whatever the
 * playback service already holds. Buttons, list taps and context menu items become intents to the
 * playback or cache service, and local broadcasts from those services refresh the rows, seek bar
 * and title. Track info dialogs fetch metadata in background tasks. Setting a track as ringtone,
 * notification or alarm sound passes through write-settings and storage permission steps, which
 * keep the request in pendingType and pendingIndex until they finish.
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
 * Audio213916 Activity
 *
 */
public class Audio213916 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. Each key
     * must be identical in both places, or that value silently comes back as null, false or 0
     * after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch intent extra holding the index of a track to play automatically. It is read only when
     * there is no saved state, so a recreated activity does not replay it; -1 means no track was
     * requested.
     */
    private static final String AUTO_PLAY_PARAM = "AutoPlayTrack";
    /**
     * When this launch extra is true, onCreate turns off autoPlayOnStart, so the first track is
     * not started automatically.
     */
    private static final String FROM_NOTIFICATION_PARAM = "fromNotification";

    /**
     * Ids passed to showDialog; onCreateDialog builds these two itself and hands any other id to
     * the base class.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * One file name is shared by the load, save and expand requests and by the load intent built
     * for download-and-play. The manager can only find the saved playlist if all four use the same
     * name.
     */
    private static final String PLAYLIST_FILENAME = "Audio213916_playlist.json";
    /**
     * Given to the cache service as its current file as soon as that service connects.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * Preferences file that stores the repeat mode as the enum's name() string; getRepeatMode
     * turns it back with valueOf, so the stored text must stay an exact constant name.
     */
    static final String PREFERENCES_FILE = "com.lanvotix.jarangoyang.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The two broadcast actions SetRingtoneReceiver is registered for in onStart.
     */
    private static final String NOTIFICATION_RINGTONE_SET = "com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET";
    private static final String NOTIFICATION_RINGTONE_ERROR = "com.lanvotix.jarangoyang.SetRingtoneService.ERROR";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // request types, also used as permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * setTrackAsSoundWithPermission and onRequestPermissionsResult map codes 1, 2 and 3 to
     * RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Changing a value here
     * changes which sound type a granted permission sets.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Context menu items carry the action in their group id and the track position in their item
     * id, and onContextItemSelected switches on the group. onCreateTrackContextMenu adds only the
     * ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_ALTERNATE = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_CLEAR_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Filled in by playbackConnection when the bind completes, and null before that; every use
     * checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; audioCacheService is the reference the rest of the code
     * actually tests.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running reconciliation pass does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track info dialog, created in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description; it is saved across recreation and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the loading dialog is up; it is saved so a recreated
     * activity can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Background lookup behind the loading dialog; it is cancelled when that dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Written and read from different threads; copied once in isNewUri.
     */
    volatile String lastFailedUri;
    /**
     * True when the track list is built by the playlist manager rather than straight from
     * resources. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    // whether to play the first track on start
    private boolean autoPlayOnStart;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause. It marks a
     * configuration change, so onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action should show as running before the menu item exists;
     * onCreateOptionsMenu applies it later.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing. It is saved so the dialog's data can be rebuilt
     * after recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 until onCreate replaces it with the default station label id. The share text falls back
     * to that label.
     */
    int labelId = -1;
    /**
     * Sound type and track position waiting on a permission step; -1 in both means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * isServiceBindRequested stops onStart from binding twice, and onStop unbinds only when it is
     * set; isServiceBound follows the connection callbacks.
     */
    private boolean isServiceBound = false;
    private boolean isServiceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean statusVisible = false;
    /**
     * Created on the thread that constructs the activity, normally the main thread, so runnables
     * posted to it can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created; onPause compares against it to tell a
     * rotation from a real pause.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent that is still waiting to be played. It is reset to -1
     * once it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding gives the activity a direct reference to the service. If the service's queue is
     * empty it takes this playlist. If the queue is the same playlist, the activity adopts the
     * service's instance so both share one current index and state. If the service holds a
     * different playlist, both are left as they are.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            isServiceBound = true;

            // The playlist may still be loading in the manager; in that case refreshPlaylistView
            // performs any pending autoplay once the playlist arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist currentQueue = audioService.getPlaylist();
            if (currentQueue == null || currentQueue.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(currentQueue)) {
                playlist = currentQueue;
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentQueue);
                }
            }

            // An explicit track from the launch intent wins over the play-first-track default.
            // Both flags are cleared so autoplay happens once per launch.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else {
                if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            isServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service is told its current file and loads the cache file named
            // for this activity's playlist.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            audioCacheService.loadCache("Audio213916_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect drops any cache load that was waiting on the connection.
            pendingLoad = null;
        }
    };

    /**
     * Each run flips the time view between visible and invisible, so running it repeatedly makes
     * the status blink.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((statusVisible) ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and time label, then reschedules
     * itself every 1000 ms for as long as the service reports playing. It therefore stops on its
     * own when playback stops or either view reference is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();

                // A position of -1 means the service has no position, and the label shows "0:00"
                // instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // postDelayed on the seek bar runs the next update on the UI thread one second
                // later. Nothing reschedules it once playback has stopped.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Overrides the base class hook to inflate the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores saved state, reads the launch extras and then sets up the playlist in one of
        // three ways. It asks the manager to load an expandable playlist, builds a fixed one
        // directly from resources, or, if the manager is already busy, waits for its broadcast.
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three local receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio213916_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset id (-1) is replaced, so a value set earlier is kept.
        if (labelId == -1) {
            labelId = StationLabels.getDefaultId(this);
        }

        boolean trackInfoPending;

        // trackInfoPending is true after recreation when the info dialog was showing or a lookup
        // was in progress. The playlist is then reloaded at once rather than from a cache up to a
        // day old.
        if (savedInstanceState != null) {
            // restore saved data
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastFailedUri = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved pendingItem means the loading dialog was up, so its lookup must be redone.
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Puts a saved status or error message back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        boolean fromNotification = false;

        // The auto-play index is taken only on a fresh start, so rotating the screen does not
        // restart a track that is already playing.
        if (launchIntent != null) {
            if (savedInstanceState == null)
                autoPlayTrack = launchIntent.getIntExtra(AUTO_PLAY_PARAM, -1);
            fromNotification = launchIntent.getBooleanExtra(FROM_NOTIFICATION_PARAM, false);
        }

        // Autoplay of the first track applies only to a fresh start, and never to a launch from
        // the notification.
        autoPlayOnStart = savedInstanceState == null;

        if (fromNotification) {
            autoPlayOnStart = false;
        }

        // If the manager is already loading or expanding, a second request is not sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio213916_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio213916_track_types, R.array.Audio213916_track_files);

            if (playlistExpandable) {
                // One day. A max age of 0 is passed instead when a track info
                // dialog was showing or being fetched before recreation.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // Expandable playlists keep the refresh item in the options menu.
                needRefreshAction = true;

                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }

                // This only starts the manager service. The playlist arrives later with
                // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
                // instead.
                loadPlaylist(maxAge);
            } else {
                // The key must stay identical to the one used in expandPlaylist, so both paths
                // describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio213916/playlist_690955_673461_213916";
                // The four resource arrays are parallel, so entry i of files, titles, descriptions
                // and types describes one track. Repeat and shuffle come from getRepeatMode and
                // getShuffleMode.
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio213916_track_files,
                        R.array.Audio213916_track_titles, R.array.Audio213916_track_descriptions,
                        R.array.Audio213916_track_types);
                tracks.trigger = Playlist.ExpandTrigger.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                // The fixed playlist is ready at once, so the list is shown synchronously with no
                // manager round trip.
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags are already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio213916_track_types, R.array.Audio213916_track_files);
            }

            // An expansion still running from before shows as in progress, or is recorded until
            // the menu exists.
            if (Audio213916_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded so onPause can compare against it.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the two dialogs this activity owns. The platform caches a built dialog per id, and
     * onPrepareDialog refreshes its content on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        ProgressDialog progDialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a closed dialog from
                                // being reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_LOADING_TRACK_INFO:
                progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and forgets the item. removeDialog throws
                        // away the cached dialog, so the next showDialog builds a fresh one. When
                        // no task is running, the cancel only closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog it copies the trackInfo fields into the inflated view. For the
        // loading dialog it starts the lookup that will later call showTrackInfo.
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View headingView;
        View lineView;
        TextView textView;

        if (id == DIALOG_TRACK_INFO) {
            // Filling is skipped unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description each have a heading, a
                // divider and a text view. All three are shown when the value is non-empty and set
                // to GONE otherwise, so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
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

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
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

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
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

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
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

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the newly filled text has been
                        // laid out; scrolling earlier would be clamped to the old height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Picks the lookup by source. Streams are queried remotely by uri, assets are opened
            // from the APK assets, and anything else is read as a file path. Each task reports
            // back through a callback that leads to showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isStream()) {
                    // A live stream whose uri equals lastFailedUri is not queried again; the dialog
                    // shows only the item's own title and description.
                    if (isNewUri(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask.ItemListener listener = new MetadataLoadCallback(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DialogResult.empty());
                    }
                } else {
                    // ioError is filled only when the asset cannot be opened.
                    IOException ioError = null;
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetPath = item.uri;

                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3",
                            // and an empty folder opens "bell.mp3".
                            String folderPath = playlist.folder;
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetPath = folderPath + "/" + assetPath;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            ioError = e;
                        }

                        // If the asset cannot be opened, no task runs. The state is cleared and
                        // ShowTrackInfoTask is posted for the item, so the loading dialog does not
                        // wait forever.
                        if (ioError != null) {
                            ioError.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, such as after a restore without one, the loading dialog
                // is closed with a notice.
                if (handler != null) {
                    handler.post(new UnableToGetInfoTask(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item stays in the menu as a toolbar action only when shareVisible is set;
        // otherwise it is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        MenuItem shareMenuItem;

        if (shareVisible) {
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

        // The refresh item is kept only for expandable playlists. A refresh requested before the
        // menu existed is applied now through updateRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the already inflated
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode every time the menu opens;
        // OFF is the default.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            MenuItem repeatOption;
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ALL_TRACKS or ONE_TRACK leaves the "off" entry checked.
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                repeatOption = subMenu.findItem(repeatId);

                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view marks a refresh as running. Without the menu item,
     * the request is stored in refreshInProgress for onCreateOptionsMenu to apply;
     * clearRefreshAction undoes both.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. Cases that do not act set it false, so the base class gets a chance
        // at the item.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a loaded playlist; without one the item is passed to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.share: {
                // Builds the share text from the best source available: the service's live title
                // and uri, then the playlist's current item, and finally the station label. The
                // text is sent to a plain-text ACTION_SEND chooser.
                String message = "";

                // Used only while the service is active. A title equal to the no_track text counts
                // as no title.
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getCurrentTitle();

                    // For example, title T and a shareable uri U give the listening_to text for T,
                    // then a space, then U; with no usable title the message is just U.
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else {
                    // With no active service, the playlist's current item is used, and only when
                    // an index is selected (not -1).
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // An empty message falls back to the station label for labelId.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }
            // The shuffle entries are not handled here and go on to the base class.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // Stop is sent as an intent to the service's own class, using the service's stop
            // action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Seeds the manager with a playlist built from the same key, trigger and repeat and shuffle
     * modes. It then starts EXPAND with the resource array ids, the shared file name and a request
     * to save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio213916_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio213916/playlist_690955_673461_213916";
        expander.trigger = Playlist.ExpandTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // The seed playlist is handed over before the intent is sent, so it is in place when the
        // manager handles the request.
        Audio213916_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio213916_track_files);
        expandIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio213916_track_titles);
        expandIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio213916_track_descriptions);
        expandIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio213916_track_types);
        expandIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the refresh as running; PlaylistManagerReceiver collapses it when the expansion
        // ends or fails.
        updateRefreshAction();
    }

    /**
     * Lower-cases the fixed type name, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        // Routes the player buttons by view id. Each control needs the bound service, except prev
        // and next, which fall back to moving the local playlist cursor.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // The service gets this playlist first, then a play intent for the current index, or 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the step goes through the service. Otherwise
            // only the local cursor moves and the rows are redrawn. With no playlist at all, an
            // error toast is shown.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
            // Each tap advances the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
            // toast naming the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped when the activity really ends. During a configuration change
        // retainingConfig is true and the track keeps playing.
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }

        // A lookup still running would call back into a destroyed activity, so it is cancelled
        // here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A pause with the same rotation as at creation stops playback. For example, created at
        // ROTATION_0 and paused at ROTATION_90 keeps playing, because that pause comes from
        // turning the device.
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                // stop playback unless the pause comes from a rotation
                if (lastRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        // The list position is saved on every pause, so the next refreshPlaylistView scrolls back
        // to it.
        saveListPosition();
        // Reset here so only a retain call later in this same teardown marks a configuration
        // change.
        retainingConfig = false;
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
    protected void onStart() {
        // Reads the player type preference, binds the playback service once, and registers the
        // three local receivers. onStop undoes each of these.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The request flag guards against a second bind while the first connection is still
        // pending.
        if (!isServiceBound && !isServiceBindRequested) {
            isServiceBindRequested = true;
            Intent bindIntent = new Intent("com.lanvotix.jarangoyang.soundboard.action.START", null, this,
                    SoundboardService.class);
            bindIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only if the field is null; onStop unregisters it
        // and sets the field back to null.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvotix.jarangoyang.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter(NOTIFICATION_RINGTONE_SET);
            filter.addAction(NOTIFICATION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // releases the background task, the binding and the receivers.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio213916_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only after a bind was requested avoids unbindService on a connection that was
        // never bound.
        if (isServiceBindRequested) {
            unbindService(playbackConnection);
            isServiceBound = false;
            isServiceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached view references makes the next lookup fetch the views again.
        titleView = null;
        seekBar = null;
        clearRefreshAction();
    }

    /**
     * Collapses the refresh action and clears any request that was still waiting for the menu.
     */
    private void clearRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is in progress, so onCreate can tell the
        // two cases apart.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastFailedUri);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, refreshInProgress);
        outState.putBoolean(REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Called during a configuration change, between onStop and onDestroy. Setting the flag here
     * lets onDestroy skip stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The user moving away, for example to the home screen, stops playback, except during a
     * configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Keeps the text in statusText so it can be saved, and writes it into the track title view,
     * looking that view up only once.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * A null url always counts as not different. lastFailedUri is volatile and read once, so the
     * comparison uses a single value.
     */
    private boolean isNewUri(String url) {
        final String lastUri = lastFailedUri;
        return (url != null && !url.equals(lastUri));
    }

    void showTrackInfo(final AudioItem item, final DialogResult result) {
        // The task state is cleared at once, on the calling thread. The view and dialog work is
        // posted to the handler so it runs on the UI thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Removes the loading dialog, builds the dialog fields from the item and the lookup
            // result, and then shows the info dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String shoutcastInfo;
                    String title;
                    String lf = System.getProperty("line.separator");

                    // Without a real result the dialog shows only the item's title and
                    // description, and the empty stream status hides that section.
                    if (result != null && result != DialogResult.empty()) {
                        // A non-empty result title goes below the item title after a blank line.
                        // For example, "Radio" and "Song" give "Radio", an empty line, then
                        // "Song".
                        if (result.getTitle().length() > 0) {
                            title = item.title + lf + lf + result.getTitle();
                        } else {
                            title = item.title;
                        }

                        // A nonzero online flag selects the online text; the listener counts and
                        // bitrate follow on separate lines.
                        shoutcastInfo = getString((result.online != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lf +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this dialog.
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

    /**
     * Registered in onStart for the ringtone-set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (NOTIFICATION_RINGTONE_SET.equals(action)) {
            } else if (NOTIFICATION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's outcomes. A loaded or expanded playlist replaces the local one, keeps
     * the stored repeat and shuffle modes, is synced with the service and is redrawn. NOT_LOADED
     * falls back to expanding, and ERROR_EXPANDING collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old local one. The service gets the new list only if it had
                // none or was playing this same playlist.
                boolean passToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio213916_PlaylistManager.getCurrentPlaylist();

                // A null playlist from the manager leaves the current list as it is.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistAndSync(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is built by expanding instead.
                expandPlaylist();
            } else if ("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without saving, because the expand request
                // already asked the manager to save afterwards.
                boolean passToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio213916_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistAndSync(playlist);
                    refreshPlaylistView();

                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The refresh action collapses whether or not a playlist came back.
                clearRefreshAction();
            } else if ("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            clearRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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

    /**
     * Reflects playback broadcasts in the UI. Every action is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist would move the wrong seek bar and rows.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lanvotix.jarangoyang.extra.STATE");
                intent.getIntExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the time label is looked up once and then
                // reused.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanvotix.jarangoyang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanvotix.jarangoyang.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title text and is saved with the other
                // state.
                String errorMessage = intent.getStringExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAge is in milliseconds, for example
     * DateUtils.DAY_IN_MILLIS = 86,400,000, and 0 comes from onCreate's recreated-dialog case.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.action.LOAD", null,
                this, Audio213916_PlaylistManager.class);
        loadIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands newPlaylist to the service. If the service holds another object for the same playlist,
     * the service's current track and player state are carried over first. If the service is
     * playing an unrelated playlist, it is left untouched and the method returns.
     */
    private void setCurrentPlaylistAndSync(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist simply receives the new one.
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service ends the sync, so an unrelated track
                    // keeps playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused as long as it still points at the service's
                    // current item; this assumes both lists share an order. Otherwise newPlaylist
                    // is searched, first for the item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();

                    // locate the track the service is playing in the new playlist
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the rows show the service's real playing, paused
                // or stopped state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Records the request, then makes sure storage write permission is granted. If it is not, it
     * either shows a rationale whose OK requests the permission, or requests it directly; the
     * sound type is the request code and onRequestPermissionsResult finishes the job. If it is
     * already granted, the sound is set now.
     */
    private void setTrackAsSoundWithPermission(int soundType, int position) {
        String expl;
        pendingType = soundType;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog clears the pending request on cancel or the negative button, so
            // a later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                expl = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio213916.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(expl, listener, cancelListener);
            } else {
                // Using soundType as the request code is how onRequestPermissionsResult knows
                // which sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Codes 1 to 3 become RingtoneManager types; other values set nothing. In both cases
            // the pending fields are cleared.
            switch (soundType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds a share line. The title comes first, with album, artist and year in parentheses and a
     * shareable uri after a space; with no title the uri alone is used. Any non-empty result is
     * wrapped in the listening_to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                message = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Present parts are joined with ", " in the order album, artist, year. For
                // example, title "Song", album "A" and year "1999" give "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";

                    if (hasAlbum) {
                        message += album;

                        if (hasArtist) {
                            message += ", " + artist;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                // The uri is appended only when the item says it is shareable.
                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }
            } else {
                // An item without a title falls back to its uri; if the uri is empty too, the
                // result is "".
                String stream = item.uri;

                if (stream != null && stream.length() > 0) {
                    message = item.uri;
                }
            }
        }

        if (message.length() > 0)
            message = getString(R.string.listening_to, message); // format: Listening to <item>
        return message;
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name. A non-empty
     * message is then shown in a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // commit() writes the preference synchronously, so a getRepeatMode call right after this
        // reads the new value.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE,
                MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE,
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is reused, so quick repeated taps replace its text instead of queueing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The manager saves whatever playlist it holds, so this one is handed over before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lanvotix.jarangoyang.Audio213916.PlaylistManager.action.SAVE", null, this,
                Audio213916_PlaylistManager.class);
        saveIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio213916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Returns the stored repeat mode, with OFF when nothing is stored. The playlist and service
     * are consulted only if the preferences object is null. An unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rMode = null;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE,
                MODE_PRIVATE);

        if (preferences != null) {
            rMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (rMode == null) {
            if (playlist != null) {
                rMode = playlist.repeatMode;
            } else if (audioService != null) {
                rMode = audioService.getRepeatMode();
            } else {
                rMode = Playlist.RepeatMode.OFF;
            }
        }

        return rMode;
    }

    /**
     * Always yields SEQUENTIAL, the value the method starts with.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (sMode == null) {
            if (playlist != null) {
                sMode = playlist.shuffleMode;
            } else if (audioService != null) {
                sMode = audioService.getShuffleMode();
            } else {
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex" in
     * this activity's own preferences; refreshPlaylistView scrolls back to it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    edit.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213916_activity_title);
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
    protected void onRestart() {
        // For an expandable playlist the list is fetched again based on the manager's last status:
        // EXPANDED expands again, and SAVED reloads with a one-day maximum age. Other statuses do
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio213916_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the playlist and
     * the current playback. When it is done it redraws the list if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; nothing here assigns it.
         */
        Audio213916 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // For each track the cache service knows, a flag is kept only while storage is usable
            // and the cached file exists. An unflagged DOWNLOADED item gains the flag if its file
            // exists and is reset to NONE otherwise. The loop stops early on cancel.
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean storageReady = CacheSettings.canUseStorage();
                boolean online = CacheSettings.isQueueEnabled();

                // With a playback service, queued downloads are started and playback statuses are
                // corrected too. Without one, only the flag and download checks in the else branch
                // run.
                if (owner.audioService != null) {
                    boolean activePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // If the service is playing another playlist, activePlaylist is false, so the
                    // current-track branch below never runs and all PLAYING or STREAMING records
                    // are marked STOPPED.
                    AudioItem playingItem = activePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem currentItem = owner.playlist.getItem(i);

                        if (currentItem != null) {
                            String currentUri = currentItem.uri;
                            boolean matchedCurrent = currentItem.matches(playingItem);

                            if (owner.audioCacheService.containsItem(currentUri)) {
                                CacheItem cItem = owner.audioCacheService.getItem(currentUri);

                                if (cItem.flagged) {
                                    if (!(storageReady && owner.cachedFileExists(cItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(currentUri, false);
                                        changed = true;
                                    }
                                } else if (cItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageReady && owner.cachedFileExists(cItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(currentUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(currentUri, CacheItem.CacheItemStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheItemStatus status = cItem.status;

                                // When queueing is enabled, a QUEUED cacheable non-stream track
                                // has its download started.
                                if (online && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (currentItem.isCacheable() && !currentItem.source.isStream()) {
                                        owner.audioCacheService.download(currentItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!activePlaylist || !matchedCurrent)) {
                                    owner.audioCacheService.setItemStatus(currentUri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track the service is playing gets STREAMING or PLAYING while it
                            // plays, or PAUSED; when it is neither, its record is left as it is.
                            if (activePlaylist && matchedCurrent) {
                                CacheItem.CacheItemStatus playbackStatus;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    playbackStatus = CacheItem.CacheItemStatus.PAUSED;
                                }

                                owner.audioCacheService.setItemStatus(currentUri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same flag and download checks as above, with continue used for tracks that
                    // need no change, so changed is set only when something was written.
                    int numItems = owner.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem currentItem = owner.playlist.getItem(i);

                        if (currentItem != null) {
                            String currentUri = currentItem.uri;

                            if (owner.audioCacheService.containsItem(currentUri)) {
                                CacheItem cItem = owner.audioCacheService.getItem(currentUri);

                                if (cItem.flagged) {
                                    if (storageReady && owner.cachedFileExists(cItem.fileName)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemFlag(currentUri, false);
                                } else {
                                    if (cItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReady && owner.cachedFileExists(cItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(currentUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(currentUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass completed and reported a change.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the bound service holds this same playlist; prev, next and the broadcast
     * receiver depend on it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed, the stored
        // request goes on to the storage permission step; otherwise it is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setTrackAsSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request and explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel or the negative button clears the request.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        String expl;
        pendingType = soundType;
        pendingIndex = position;
        expl = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(expl, listener, cancelListener);

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String expl, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(expl).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * True when the device reports a phone type. A missing TelephonyManager also counts as
     * telephony, so only a definite PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code tells which sound type was asked for, and pendingIndex gives the track.
        // An empty grant array, meaning the request was cancelled, sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Before Android M no runtime check exists, so writing settings is assumed to be allowed.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * Starts SetRingtoneService with the chosen track, its asset folder and the sound type. It
     * refuses, with a toast, when external storage is not mounted, there is no playlist or valid
     * item, the track is a live stream, or a ringtone is requested on a device without telephony.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        // External storage must be in the MEDIA_MOUNTED state; any other state produces a toast
        // naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.source.isStream()) {
                        // live streams can't be set as ringtone, etc.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony can only set alarms/notifications
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // put audio item into intent as parcelable
                        intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM", item);
                        // indicate which folder an asset is in
                        intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // indicate ringtone type
                        intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 is ignored and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * Builds the long-press menu for a valid row. Every item stores the row position as its item
     * id, and the ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackId = item.getItemId();
        Intent shareIntent;

        // Items carrying -1 as their id were not added by this screen's track menu.
        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Check for permission if on M
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, trackId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackId);
                    }
                }

                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    // Check for permission if on M
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackId);
                    }
                }

                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    // Check for permission if on M
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(PERMISSION_REQUEST_ALARM, trackId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackId);
                    }
                }

                break;
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    shareIntent = null;

                    if (playlist != null) {
                        AudioItem soundBoardItem = playlist.getItem(trackId);

                        if (soundBoardItem != null) {
                            String message = buildNowPlayingText(soundBoardItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackId);

                    if (infoItem != null) {
                        infoItem.source.isStream();
                        // Only the item is recorded here. onPrepareDialog for the loading dialog
                        // starts the actual lookup and later shows the info dialog.
                        pendingItem = infoItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }

                break;
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackId);

                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isStream()) {
                        // Two separate request codes from RequestCodes.next keep the play and
                        // reload PendingIntents from replacing each other. The play intent names
                        // the track, playlist id, manager prefix and title, and also carries an
                        // intent to reload the saved playlist.
                        int pendingIntentCode = RequestCodes.next();
                        Playlist trackList = playlist;
                        String trackTitle = currentItem.title;
                        Intent playIntent = new Intent("com.lanvotix.jarangoyang.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", trackId);
                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);

                        if (trackList != null) {
                            playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_ID", trackList.id);
                        }

                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio213916_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.lanvotix.jarangoyang.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio213916_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentCode, playIntent, 0);

                        // The download runs with autoplay and the play PendingIntent, so playback
                        // starts once the file is fetched. It goes through the bound cache
                        // service, or through a DOWNLOAD intent when that service isn't bound.
                        if (pendingIntent != null) {
                            // playback starts once the download has finished
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(currentItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            // Queues a plain download without autoplay, and only for cacheable tracks that aren't
            // streams.
            case CONTEXT_GROUP_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackId);

                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(trackId);

                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }

                break;
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackId);

                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(currentItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_ALTERNATE:
                playTrack(trackId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Pause and stop act only when the service is playing this playlist and the tapped row
            // is its current track; any other row is ignored.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean matchedPlaylist = playlist.isSamePlaylist(currentPlaylist);

                    if (matchedPlaylist && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            // For the current track the service seeks to 0 and the stored progress is reset. For
            // any other track only the stored progress is reset, which needs the cache service.
            // Rows are redrawn only if something was cleared.
            case CONTEXT_GROUP_CLEAR_POSITION:
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean matchedPlaylist = playlist.isSamePlaylist(currentPlaylist);

                    if (matchedPlaylist && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackId), 0);
                        }

                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackId), 0);
                        cleared = true;
                    }

                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Installs the playlist in the list, creating the adapter once and swapping its playlist after
     * that. It then scrolls to the saved position and, with a bound service, performs any pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio213916));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Returns to the row saved by saveListPosition, or row 0 when none was saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null) {
            int currIdx = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(currIdx);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        boolean samePlaylist;

        // An autoplay starts only if the service is stopped, or paused on a different playlist, so
        // coming back to a paused track of this playlist does not restart it. The request is
        // cleared either way.
        if (autoPlayTrack >= 0) {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayOnStart = false;
        } else {
            if (autoPlayOnStart) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends a play intent
     * for that position. Nothing is sent when the adapter has no item there or the service is not
     * bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, so an out-of-range position yields no item and
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? adapter.getItem(position) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", position);
            startService(playIntent);

            titleView = null;

            // If the connection has dropped, binding again with the same play intent reconnects
            // the activity to the service it just started.
            if (!isServiceBound) {
                isServiceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

}
