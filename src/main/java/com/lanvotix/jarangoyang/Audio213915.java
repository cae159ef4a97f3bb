/*
 * Shows a list of audio tracks and plays them through a bound playback service, and lets each
 * track be set as a ringtone, notification or alarm sound, shared, cached or inspected. The
 * playlist is built from four parallel resource arrays or, when expandable, obtained from a
 * playlist manager service that reports back by local broadcasts. onStart binds the service and
 * registers the receivers, and onStop undoes both. Setting a sound runs the write-settings screen,
 * then the storage permission, then setAsSound, with pendingRequestType and pendingTrackIndex
 * carrying the request across each step. Track details are fetched by tasks started from
 * onPrepareDialog and shown in a second dialog.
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

import com.lanvotix.jarangoyang.Playlist.AdvanceReason;
import com.lanvotix.jarangoyang.Playlist.RepeatMode;
import com.lanvotix.jarangoyang.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio213915 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Set in onCreate only for a fresh start that was not opened from a notification; the first
     * autoplay in onServiceConnected or refreshPlaylistView clears it, so track 0 is started at
     * most once.
     */
    private boolean autoPlayOnStart;
    private boolean cacheServiceBound;
    /**
     * Uri that isNewUri treats as already tried, so a stream with this uri skips the remote
     * metadata fetch; it is kept across recreation in the saved state, and volatile makes a write
     * on one thread visible to reads on another.
     */
    volatile String lastFailedUri;
    /**
     * True when the track resources must be expanded by the playlist manager; it decides between
     * loading through the manager and building the playlist in place, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first in onCreate; onStart and onStop use it to register and unregister the three
     * local receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    private static boolean ready = true;
    /**
     * -1 means not chosen yet; onCreate replaces it with the default station label, whose text
     * becomes the share message when no track description is available.
     */
    int labelId = -1;
    /**
     * Context menu group (1 to 3) waiting on a permission step, with -1 meaning none; it is set
     * together with pendingTrackIndex before any step and reset to -1 at the end of every path, so
     * a finished request is never replayed.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    private int lastPosition = -0x20000001;
    private int lastDuration = -0x20000001;
    /**
     * serviceBound follows the connection callbacks, while serviceStarted is set as soon as
     * bindService is called, so onStart doesn't bind twice while a connection is still pending and
     * onStop knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Feature switches checked both when the context menu is built and again when an item is
     * chosen; share starts off, so the share entry is absent and its handler does nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * True while the track info dialog should be showing; saved across recreation and, when set,
     * makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    private boolean timeBlinkVisible = false;

    /**
     * Contents of the track info dialog, filled by applyTrackMetadata, read by onPrepareDialog and
     * written to the saved state so a recreated dialog shows the same text.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    /**
     * Vertical scroll of the track info scroll view, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    String trackDescription;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The metadata task currently running, if any; the progress dialog's cancel listener and
     * onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Display rotation when onCreate ran; onPause compares it with the current rotation to tell a
     * rotation from the user leaving the screen.
     */
    private int initialRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on fresh creation; -1
     * means none, and when set it takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and it survives recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh progress is requested before the menu exists, so onCreateOptionsMenu
     * can start it once the refresh item has been found.
     */
    private boolean progressWhenReady;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private AudioCacheApi pendingLoader;
    /**
     * The track whose details are being fetched; non-null while the progress dialog is up,
     * parcelled into the saved state, and cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; each use checks it for
     * null because it stays null until the first connection.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Receives playback broadcasts from the audio service; registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts sent while the service plays another playlist are ignored, so this
            // screen's rows, seek bar and status line aren't changed by them.
            if (!isPlayingPlaylist()) return;

            if ("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanvotix.jarangoyang.extra.STATE");
                int source = intent.getIntExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);

                // All rows are refreshed, since the broadcast doesn't name the row whose state
                // changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown with the same formatter that
                    // seekBarUpdater uses, so broadcasts and polling write the time in the same
                    // format.
                    int position = intent.getIntExtra("com.lanvotix.jarangoyang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
            } else if ("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
            } else if ("com.lanvotix.jarangoyang.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE");
                // A null message leaves the status text as it was.
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }
    /**
     * Receives the outcome broadcasts of SetRingtoneService, which setAsSound starts; registered
     * in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set successfully
            } else if ("com.lanvotix.jarangoyang.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone could not be set
            }
        }
    }
    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager
     * service and turns a loaded or expanded playlist into this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;

            String action = intent.getAction();

            if ("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the service's playlist is
                // compared with this screen's previous playlist; a service holding no playlist
                // counts as a match.
                boolean sourceAutoPlay = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        // the current playlist is the same as this one
                        sourceAutoPlay = true;
                    }
                }

                // The modes are read before the field changes, so the loaded playlist takes the
                // stored repeat mode and SEQUENTIAL shuffle rather than whatever the file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot; a null result leaves the current
                // playlist untouched.
                Playlist loadedPlaylist = Audio213915_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs first so the service's current track index is carried into the new
                    // playlist before the list is redrawn and the playlist is written back to the
                    // JSON file.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // sourceAutoPlay is only true when audioService was non-null, so the service
                    // can be dereferenced here.
                    if (sourceAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved playlist, the playlist is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
                expandPlaylist();
            } else if ("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that no save is sent, since expandPlaylist
                // already asks the manager to save after expanding, and the refresh progress that
                // expandPlaylist started is stopped at the end.
                boolean sourceAutoPlay = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        // the current playlist is the same as this one
                        sourceAutoPlay = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio213915_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    if (sourceAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshAction();
            } else if ("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved
            } else if ("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; valueOf throws
                // IllegalArgumentException for any other text.
                status = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            // error loading
                            break;

                        case ERROR_SAVING:
                            // error saving
                            break;

                        // Only an expansion failure collapses the refresh action, because only
                        // expandPlaylist starts it.
                        case ERROR_EXPANDING:
                            stopRefreshAction();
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
     * From API 23 on, writing system settings needs the special write-settings grant, checked with
     * Settings.System.canWrite; earlier versions grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only a phone type of NONE returns false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when a service is bound and holds the same playlist as this screen; it says nothing
     * about whether audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return
            audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult picks up to continue, while
     * Cancel or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        int messageId = R.string.write_settings_permission_request;

        showConfirmDialog(getString(messageId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK and Cancel share this listener, so which tells them apart; any button other
                // than OK clears the request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * False for a null uri and for the uri that last failed, so onPrepareDialog fetches remote
     * metadata only for a uri not yet known to fail.
     */
    private boolean isNewUri(String uri) {
        return ((uri != null) && (!uri.equals(lastFailedUri)));
    }

    /**
     * Builds the "Listening to ..." share text. For example, title "Intro", artist "Band", year
     * "1999" and no album gives "Intro (Band, 1999)". If the track has a uri, a space and the uri
     * follow. With no title, only the uri is used. The result passes through
     * R.string.listening_to; with neither, or for a null track, it is empty.
     */
    private String buildTrackDescription(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // With an album present the order is album, artist, year: title "Intro", album
                // "Live" and artist "Band" give "Intro (Live, Band)".
                if (haveAlbum || haveArtist || haveYear) {
                    description = title + " (";

                    if (haveAlbum) {
                        description += album;

                        if (haveArtist) {
                            description += ", " + artist;
                        }

                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveArtist) {
                        description += artist;

                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // The uri follows the title part and so ends up inside the listening_to text,
                // unlike the options-menu share path, which appends the uri after formatting.
                if (track.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += track.uri;
                }
            } else {
                String url = track.uri;

                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * The group value doubles as the permission request code: groups 1, 2 and 3 equal RINGTONE,
     * NOTIFICATION and ALARM_PERMISSIONS_REQUEST, so onRequestPermissionsResult can map the answer
     * back to a sound type. With storage already granted, the sound is set at once and the pending
     * request cleared.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        pendingRequestType = type;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // first time requesting this; see if we need to explain
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog appears only when the system reports an earlier refusal;
                // the request made after OK uses pendingRequestType, which still holds type at
                // that point.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio213915.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system dialog is requested directly; the pending
                // fields stay set until the result arrives.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside the three sound groups sets nothing, but the pending request is still
            // cleared below.
            switch (type) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setAsSound(itemIndex, Audio213915.SOUND_TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, Audio213915.SOUND_TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    setAsSound(itemIndex, Audio213915.SOUND_TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * requestCode is the context menu group that was passed to requestPermissions. An empty
     * grantResults, as when the request is interrupted, counts as refused. The track comes from
     * pendingTrackIndex, and both pending fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, Audio213915.SOUND_TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, Audio213915.SOUND_TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, Audio213915.SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion and a
     * SAVED status a load that accepts a file up to one day old; any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio213915_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)  {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the playlist manager to load the JSON file, passing timeThreshold as the maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long timeThreshold) {
        Intent intent = new Intent(
                "com.lanvotix.jarangoyang.Audio213915.PlaylistManager.action.LOAD",
                null,
                this,
                Audio213915_PlaylistManager.class);

        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213915_playlist.json");
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS", timeThreshold);
        startService(intent);
    }

    /**
     * Sends an EXPAND request built from four parallel resource arrays (files, titles,
     * descriptions and track types) and asks the manager to save the result to the JSON file; the
     * refresh action spins until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lanvotix.jarangoyang.Audio213915.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio213915_PlaylistManager.class);

        // The expander carries the same key as the playlist built in onCreate, along with the
        // current modes and this class name as owner.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = "Audio213915/playlist_690955_673461_213915";
        expander.trigger = Playlist.ExpandTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist expandPlaylist = expander.build();

        // The manager's shared current playlist is replaced before the intent is sent;
        // PlaylistManagerReceiver later reads the result back through getCurrentPlaylist.
        Audio213915_PlaylistManager.setCurrentPlaylist(expandPlaylist);

        intent.putExtra(
                "com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio213915_track_files);
        intent.putExtra(
                "com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio213915_track_titles);
        intent.putExtra(
                "com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio213915_track_descriptions);
        intent.putExtra(
                "com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio213915_track_types);
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213915_playlist.json");
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAction();
    }

    /**
     * The playlist field is placed in the manager's shared slot before the SAVE intent is sent;
     * the outcome arrives as PLAYLIST_SAVED or as an ERROR carrying ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.lanvotix.jarangoyang.Audio213915.PlaylistManager.action.SAVE",
                null,
                this,
                Audio213915_PlaylistManager.class);

        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213915_playlist.json");
        Audio213915_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands playlist to the bound service, keeping the service's track position when the service
     * holds a different but matching playlist. The parameter shadows the field: isEqualTo checks
     * the service's playlist against the field, while isSamePlaylist checks it against the parameter.
     * Nothing happens without a service or a playlist. An unrelated service playlist is left
     * untouched.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null) {
                    if (!currentPlaylist.isEqualTo(this.playlist)) {
                        // the service's playlist is not this activity's playlist
                        if (!currentPlaylist.isSamePlaylist(playlist)) {
                            // can't sync unrelated playlists
                            return;
                        }

                        // sync the tracks
                        AudioItem currentTrack;
                        // Example: if the service's playlist has index 2 current and its item at 2
                        // is the service's current item, index 2 is applied to the new playlist,
                        // provided 2 is a valid index there.
                        int index = currentPlaylist.getCurrentIndex();

                        // Otherwise the service's current item is looked up in the new playlist,
                        // first as the same item and then by uri; with no current item the index
                        // becomes -1.
                        if (index == -1 ||
                                !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                            currentTrack = audioService.getCurrentItem();

                            if (currentTrack != null) {
                                index = playlist.indexOf(currentTrack);

                                if (index == -1) {
                                    index = playlist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An invalid index such as -1 leaves the new playlist's own current index
                        // unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }

                    // The player state is copied even when the service already holds this
                    // same playlist object.
                    playlist.playerState = audioService.getPlayerState();
                }

                // Also reached when the service had no playlist, so a fresh service receives this
                // one; the player type value 1 is the one used throughout this class.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or
     * touching outside the dialog calls cancelHandler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler);

        builder.create().show();
    }

    /**
     * Maps a RingtoneManager sound type to its display name for error messages; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a long toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // "Unable to set {0}: External storage is not available."
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio213915.this, message, Toast.LENGTH_LONG).show();
        } else {
            AudioItem track = null;

            if (playlist != null) {
                // An out-of-range index leaves track null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.source.isStream()) {
                        // "Unable to set {0}: Live streams cannot be used as sounds."
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(Audio213915.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone is refused.
                        if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio213915.this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio213915.this, SetRingtoneService.class);

                            intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio213915.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Audio213915.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, scrolls
     * to the row saved by saveListIndex, then handles any pending autoplay once a service is
     * bound. Autoplay starts only when the service is stopped, or paused on another playlist, so a
     * track of this playlist that is already loaded isn't restarted; the flags are cleared either
     * way.
     */
    private void refreshPlaylistView() {
        int pos;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio213915));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity and here holds only the saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            // A specific track from the launching intent wins over autoPlayOnStart, and both flags
            // are cleared after one attempt.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Reads the repeat mode persisted by setRepeatMode under REPEAT_MODE, defaulting to OFF; a
     * stored name that isn't a RepeatMode constant makes valueOf throw. The playlist, service and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, persists it with commit, which writes
     * before returning, so getRepeatMode sees it next time, and shows message unless it is null or
     * empty; the options menu passes null and shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // A single Toast is created lazily and reused, so each change replaces the text of the
            // same toast.
            if (toast == null) {
                toast = Toast.makeText(Audio213915.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns SEQUENTIAL; unlike the repeat mode it is not read from preferences, so built, loaded
     * and expanded playlists all start sequential.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private static String getEventName() {
        String app = "Soundboard";
        return app.toLowerCase() + "_event"; // "soundboard_event"
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible
     * (RecyclerView.NO_POSITION), in the per-activity preferences that refreshPlaylistView reads;
     * called from onPause and before a refresh.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int position = 0;

            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                // can't find first visible, use first item
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores the saved state, reads autoplay requests from the intent and
        // then obtains the playlist, either through the playlist manager or straight from
        // resources; the receivers registered in onStart and the service connection complete the
        // setup.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio213915_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = StationLabels.getDefaultId(this);
        }

        // A track info fetch that was in progress before recreation counts as showing info, like
        // an open track info dialog.
        boolean showingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {
                showingInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // Puts the restored status line back into the track title view.
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // indicator to autoplay? (user might have clicked notification)
        Intent intent = getIntent();

        if (intent != null) {
            // The autoplay extra is honoured only on fresh creation, so recreating the activity,
            // as on rotation, doesn't start the track again.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // have a saved instance or otherwise don't auto-play
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager isn't already loading, expandability is checked from the track type and
        // file arrays: an expandable playlist is loaded through the manager, with a max age of 0
        // when a track info dialog is involved and one day otherwise, and any other playlist is
        // built here from the four resource arrays and shown at once.
        if (!Audio213915_PlaylistManager.isLoading(this)) {
            // check to see if playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio213915_track_types, R.array.Audio213915_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                if (showingTrackInfo || showingInfo) {
                    loadPlaylist(0L);
                } else {
                    // try loading using a max age of 24 hours (in
                    // millisecs)
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = "Audio213915/playlist_690955_673461_213915";
                expander = expander.fromResources(
                        this,
                        R.array.Audio213915_track_files,
                        R.array.Audio213915_track_titles,
                        R.array.Audio213915_track_descriptions,
                        R.array.Audio213915_track_types);
                expander.trigger = Playlist.ExpandTrigger.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy; expandability is recomputed only on a fresh start
            // because the saved state has already restored it, and a running expansion shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio213915_track_types, R.array.Audio213915_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio213915_PlaylistManager.isExpanding(this)) {
                // playlist manager is expanding, probably from an orientation change
                startRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBannerAd(this, contentContainer);

        // Recorded for onPause, which stops playback only when the rotation is unchanged.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The keys mirror those read in onCreate; the scroll position is captured only while the track
     * info dialog is showing, otherwise the last value of trackInfoScrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // save the scroll position of the track info view
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * During a configuration change this runs after onPause, which reset configChanging, and
     * before onDestroy, so onDestroy on this instance sees true and leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index starts that track through playTrack.
        if (index >= 0) {
            playTrack(index);

            String eventName = Audio213915.getEventName();
            String paramName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as the group and the track position as the item id, which
     * onContextItemSelected reads back. An invalid position gives an empty menu, and the ringtone
     * entry needs telephony as well as its switch.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share item is pinned to the toolbar when shareVisible and removed otherwise; the refresh
     * item is kept only when needRefreshAction, and its reference is stored for startRefreshAction
     * and stopRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // progressWhenReady was set by an earlier startRefreshAction call, possibly restored
            // from the saved state after recreation, so the progress starts now that the item
            // exists.
            if (progressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry matching the persisted repeat mode; OFF and any other
        // value check repeat_mode_off.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Handled items keep processed true; the rest fall through to the base class.
        boolean processed = true;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String songTitle = "";
                String currentTitle;

                // With an active service the share text is its current title, unless empty or the
                // no_track placeholder, followed by the item's shareable uri outside the formatted
                // string: title "Song" with uri "u" gives the listening_to text for "Song" and
                // then " u". Without an active service, the playlist's current item is described
                // through buildTrackDescription.
                if (audioService != null && audioService.isActive()) {
                    currentTitle = audioService.getCurrentTitle();

                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        // "Listening to {0}"
                        songTitle = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.hasShareableUri()) {
                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }

                        songTitle += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        songTitle = buildTrackDescription(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the station label from labelId fills the message.
                if (songTitle.length() == 0) {
                    songTitle = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list can return to it when the
                // expanded playlist is shown.
                saveListIndex();
                expandPlaylist();

                String eventName = Audio213915.getEventName();
                String paramName = getActivityTitleForAnalytics();

                break;

            case R.id.shuffle_mode_off:
                // processed is false, so the base class handles both shuffle items.
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                processed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    processed = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action is delivered to the bound service's class through
                    // startService.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            default:
                processed = false;
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission; if writing settings is now
        // allowed and a request is pending, the chain continues with the storage permission,
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a
     * toast each time; for example a stored ONE_TRACK becomes ALL_TRACKS and shows
     * repeating_all_songs.
     */
    @Override
    public void onClick(View v) {
        int itemId;

        if (v != null) {
            itemId = v.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    String eventName = Audio213915.getEventName();
                    String paramName = getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (itemId == R.id.prev) {
                // When the service plays this playlist it moves to the other track itself;
                // otherwise only this playlist's cursor moves and the rows redraw, with no audio
                // started.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (itemId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reads the player type, binds the soundboard service once per start with BIND_AUTO_CREATE,
     * which creates it if needed, and registers the three local receivers. Each registration is
     * guarded by its field being null and paired with onStop, which unregisters it and sets the
     * field back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            // serviceStarted is set before the bind completes, so a second onStart before the
            // connection arrives doesn't bind again.
            if (!serviceStarted) {
                serviceStarted = true;

                Intent startIntent = new Intent(
                        "com.lanvotix.jarangoyang.soundboard.action.START",
                        null,
                        Audio213915.this,
                        SoundboardService.class);
                startIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanvotix.jarangoyang.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanvotix.jarangoyang.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // register a playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // if it's currently playing and it's not a configuration
        // change, stop streaming
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback stops when the activity pauses with the same rotation it had at creation; after
        // a rotation it continues, so created at ROTATION_0 and paused at ROTATION_90 keeps
        // playing. The list position is saved and configChanging reset on every pause.
        if (audioService != null && audioService.isPlaying()) {
            // don't stop playing when the pause is caused by a rotation change
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                if (initialRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListIndex();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving; the steps after
        // this undo what onStart set up, and dropping the cached title view and seek bar stops
        // seekBarUpdater from writing to this screen.
        if (playlistExpandable && !Audio213915_PlaylistManager.isSaving(this)) {
            // don't try saving a non-expandable playlist
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // serviceStarted, not serviceBound, decides here, so a bind still waiting for its
        // connection is also undone.
        if (serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
        // called just before onPause() when the user leaves the activity
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            // if it's currently playing and it's not a configuration
            // change, stop streaming
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * The flag is also saved in the instance state, so a recreation during expansion shows the
     * progress again once the menu exists.
     */
    private void startRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // if the menu isn't ready yet, save a flag that the
            // progress action needs to be started
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when the menu item is absent, so a later menu creation won't start
     * the progress.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * These equal context menu groups 1 to 3, which setSoundWithPermission passes to
     * requestPermissions as request codes.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * RingtoneManager type constants passed to SetRingtoneService and turned into names by
     * getSoundTypeName.
     */
    private static final int SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * On connect, adopts the service's playlist when it is the same one, keeping the service's
     * position and state and pointing the adapter at it, or hands over this playlist when the
     * service has none or an empty one; a different non-empty playlist is left as it is. Then it
     * serves a pending autoplay: the intent's track first, otherwise track 0.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a LocalBinder whose serviceRef yields the service object, so this
            // connection works only with a service in the same process.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // the current playlist is the same as this one
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        // Automatic playback by the service is turned off; playback from this
                        // screen starts only through playTrack.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is pointed at ONBOARD_CACHE_FILE and loads ONBOARD_CACHE_ALIAS;
            // while audioCacheService is set, the context menu calls it directly instead of
            // sending intents.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(ONBOARD_CACHE_FILE);
            audioCacheService.loadCache(ONBOARD_CACHE_ALIAS);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and pendingLoader; audioCacheService keeps its reference.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    // toggles the visibility of the current time text
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked up currentTimeView.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag is flipped after it is applied, so successive runs alternate between
                // visible and invisible.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while a service and the seek bar exist; onStop nulls seekBar, which ends
            // the cycle.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means none is known, and the time text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself every second only while playing, so after a
                    // pause it must be posted again to resume updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets the playlist's current index first, then takes the item from the adapter; no item, or
     * no service, means nothing is played. Otherwise the service gets this playlist and a play
     * intent for index, and the title view cache is dropped so the next status text looks the view
     * up again.
     */
    private void playTrack(int index) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;

                // If the service isn't bound yet, the same play intent is used to bind it with
                // BIND_AUTO_CREATE.
                if (!serviceBound) {
                    // first time playing in this session? bind to service
                    serviceStarted = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The group chooses the action and the item id is the track position set in
     * onCreateTrackContextMenu; every listed group returns true even when its checks leave nothing
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;

        // The item id is the track position set in onCreateTrackContextMenu; -1 marks an item not
        // created by that menu.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a sound first needs the write-settings grant, then the storage permission;
            // the ringtone, notification and alarm groups run the same chain.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    // A failed lookup shows a toast and leaves shareIntent null, so no share
                    // activity starts.
                    shareIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null) {
                            String songTitle = buildTrackDescription(track);

                            if (songTitle.length() == 0) {
                                songTitle = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemIndex);

                    if (trackInfoItem != null) {
                        boolean isLive = trackInfoItem.source.isStream();

                        // Recording the track and showing the progress dialog is enough:
                        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts the fetch.
                        gettingTrackInfo = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackToPlay = playlist.getItem(itemIndex);

                    // Only cacheable tracks that are not live streams can be downloaded and
                    // played.
                    if (trackToPlay != null && trackToPlay.isCacheable() && !trackToPlay.source.isStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse one another.
                        int requestCode = RequestCodes.next();
                        String title = trackToPlay.title;

                        // The play intent targets AudioService with the track index, player type,
                        // playlist id, manager prefix and title, plus a pending intent that
                        // reloads the playlist file, so the download can later start playback and
                        // have the playlist reloaded.
                        Intent playIntent = new Intent(
                                "com.lanvotix.jarangoyang.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);

                        if (playlist != null) {
                            playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio213915_PlaylistManager.getPackagePrefix());

                        // The title extra is added only when the track has a non-empty title.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanvotix.jarangoyang.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio213915_PlaylistManager.createLoadIntent(this, "Audio213915_playlist.json");
                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0 together with a fresh request code keep this PendingIntent apart
                        // from the others built here.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                        // PendingIntent starts it.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(trackToPlay.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", trackToPlay.uri);
                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        String eventName = Audio213915.getEventName();
                        String paramName = getActivityTitleForAnalytics();
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO:
                if (playlist != null) {
                    AudioItem trackToDownload = playlist.getItem(itemIndex);

                    // Same checks as download-and-play, but the download runs with AUTOPLAY false
                    // and no play intent.
                    if (trackToDownload != null && trackToDownload.isCacheable() && !trackToDownload.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackToDownload.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", trackToDownload.uri);
                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_STOP_CACHING:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem stopCacheItem = playlist.getItem(itemIndex);

                    if (stopCacheItem != null) {
                        audioCacheService.cancelDownload(stopCacheItem.uri);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_STREAM_AND_CACHE:
            case CONTEXT_MENU_GROUP_PLAY_AUDIO:
                playTrack(itemIndex);

                String eventName = Audio213915.getEventName();
                String paramName = getActivityTitleForAnalytics();

                break;

            case CONTEXT_MENU_GROUP_PAUSE_AUDIO:
                // Pause and stop act only when the chosen row is the current item of the playlist
                // the service plays; any other row is ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_STOP_AUDIO:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_GOTO_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean processed = false;

                    // For the current item the player seeks to 0 and its cached progress resets;
                    // for another item only the cached progress resets, which needs the cache
                    // service. The list redraws only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(itemIndex),
                                    0);
                        }

                        processed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(itemIndex),
                                0);
                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemIndex);

                    if (deleteItem != null) {
                        // With the cache service bound the file is deleted directly, otherwise
                        // through a DELETE intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.lanvotix.jarangoyang.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the two managed dialogs, which later showDialog calls reuse until removeDialog drops
     * them. Cancelling the progress dialog cancels the running task and removes the dialog, so the
     * next request creates and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pd;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task exists yet, cancelling only closes the dialog and
                        // gettingTrackInfo stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // just close the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // set flag: dialog closed
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing: for the info dialog it fills the title and shows or hides each
     * optional section with its heading and divider, and for the progress dialog it starts the
     * fetch matching the track's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fields are written only while showingTrackInfo; a null or empty title shows
            // track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title.setText(trackTitle);
                    } else {
                        // "Track has no title"
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // The artist, album, year, stream and description sections follow one rule: a null
                // or empty value hides heading, divider and text with GONE, so no empty block is
                // left in the layout.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistValue != null) {
                        artistValue.setText(trackArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumValue != null) {
                        albumValue.setText(trackAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearValue != null) {
                        yearValue.setText(trackYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastValue != null) {
                        shoutcastValue.setText(trackShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionValue != null) {
                        descriptionValue.setText(trackDescription);
                        descriptionValue.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a posted runnable so it runs after the
                        // dialog has laid out its content; it is restored only when a description
                        // is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A stream whose uri isn't known to fail gets a remote metadata task, while a
            // known-failed uri shows the dialog at once with an empty result; other tracks read
            // their tags from an asset descriptor or a file path.
            final AudioItem track = gettingTrackInfo;

            if (track != null) {
                if (track.source.isStream()) {
                    if (isNewUri(track.uri)) {
                        // need to fetch the metadata
                        gettingTrackInfo = track;

                        // The listener records a uri whose status could not be had, so later
                        // requests for it skip the fetch.
                        trackInfoTask = new RemoteTrackInfoTask(new TrackMetadataListener(this, track));
                        trackInfoTask.execute(track.uri);
                        return;
                    } else {
                        DialogResult metadata = DialogResult.empty();
                        showTrackInfo(track, metadata);
                        return;
                    }
                } else {
                    gettingTrackInfo = track;

                    TrackInfoCallback callback = new TrackInfoCallbackImpl(this, track);

                    if (track.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(callback);

                        try {
                            // Assets are opened under the playlist folder when one is set: folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String folder = playlist.folder;
                            String url = track.uri;

                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            trackInfoTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and
                            // ShowTrackInfoRunnable is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        trackInfoTask = new FileTrackInfoTask(callback);
                        trackInfoTask.execute(track.uri);
                    }
                }
            } else if (handler != null) {
                // With no track to fetch, an error runnable is posted instead.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * The comparison with DialogResult.empty() is by reference. For a stream, the title becomes
     * the item title, two line separators and the stream title; for example "Radio" and "Song"
     * give "Radio", an empty line, then "Song". The status, listener, peak, maximum and bitrate
     * lines fill the stream section. Artist, album and year are always cleared on this path.
     */
    private void applyTrackMetadata(AudioItem track, DialogResult shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != DialogResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (shoutcastInfo.getTitle().length() > 0) {
                trackTitle = track.title + lineSeparator + lineSeparator + shoutcastInfo.getTitle();
            } else {
                trackTitle = track.title;
            }

            StringBuilder sb = new StringBuilder();

            // A non-zero online value picks the online status text; current and unique listeners
            // share one line.
            sb.append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            trackShoutcast = sb.toString();
        } else {
            trackTitle = track.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description always comes from the playlist item, not from the stream result.
        trackDescription = track.description;
    }

    /**
     * Clears the fetch state on the calling thread, then on the main thread removes the progress
     * dialog, fills the fields, resets the scroll to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem track, final DialogResult shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackMetadata(track, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(track.uri);
                }
            });
        }
    }

    private void setStatusText(String text) {
        // Kept in statusText for the saved state; the view is looked up once and reused until
        // onStop or playTrack drops it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up once and then reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int population) {

        // A color of -1 leaves toolbarColor as it was.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213915_activity_title);
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    private static final String ONBOARD_CACHE_FILE = "audio_cache.dat";
    private static final String ONBOARD_CACHE_ALIAS = "Audio213915_cache.dat";

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;

    // long click context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Groups 1 to 3 also serve as permission request codes, matching RINGTONE, NOTIFICATION and
     * ALARM_PERMISSIONS_REQUEST.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    // cache context menu
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_CACHING = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM_AND_CACHE = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_AUDIO = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_AUDIO = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_AUDIO = 17;
    private static final int CONTEXT_MENU_GROUP_GOTO_BEGINNING = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * On a background thread, brings the cache service's per-item records in line with the files
     * on disk and with the playback state, then on the main thread redraws the list if any record
     * changed. Each step reads through activity, which must be set before execute, and the loop
     * stops early once the task is cancelled, as onStop does.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio213915 activity;

        @Override
        final protected Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean updatedItems = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                // Files are kept only when storage use is allowed, and queued downloads are
                // started here only in queue mode.
                boolean isAutocache = CacheSettings.canUseStorage();
                boolean fifoMode = CacheSettings.isQueueEnabled();

                if (this.activity.audioService != null) {
                    boolean isPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in, so no item
                    // here counts as selected.
                    AudioItem selected = isPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            boolean keepFile;
                            String itemUri = item.uri;
                            boolean isSelected = item.matches(selected);

                            if (this.activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);

                                // A flagged record keeps its flag only if storage use is allowed
                                // and its named file exists; otherwise the flag is cleared.
                                if (cacheItem.flagged) {
                                    keepFile = isAutocache && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!keepFile) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, false);
                                        updatedItems = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    keepFile = isAutocache && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (keepFile) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }

                                    updatedItems = true;
                                }

                                CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                                // In queue mode a QUEUED record starts downloading if the track is
                                // cacheable and not a stream; otherwise a PLAYING or STREAMING
                                // record that isn't the service's current item of this playlist
                                // becomes STOPPED.
                                if (fifoMode && itemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheItemStatus.PLAYING || itemStatus == CacheItem.CacheItemStatus.STREAMING) &&
                                        (!isPlaylist || !isSelected)) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.STOPPED);
                                    updatedItems = true;
                                }
                            }

                            // The selected item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if (isPlaylist && isSelected) {
                                CacheItem.CacheItemStatus newStatus;

                                if (this.activity.audioService.isPlaying()) {
                                    newStatus = this.activity.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(itemUri, newStatus);
                                updatedItems = true;
                            }
                        }
                    }
                } else {
                    // Without a service no play states change and only file flags are reconciled:
                    // a flagged record whose file is kept and any unflagged record not DOWNLOADED
                    // are skipped, and every other record is changed and counts as an update.
                    int itemCount = this.activity.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            boolean keepFile;
                            String itemUri = item.uri;

                            if (this.activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.flagged) {
                                    keepFile = isAutocache && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (keepFile) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    keepFile = isAutocache && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (keepFile) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                updatedItems = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(updatedItems);
        }

        @Override
        final protected void onCancelled() {

        }

        @Override
        final protected void onPostExecute(Object result) {
            // Runs on the main thread with the Boolean from doInBackground; a cancelled task or an
            // unchanged cache leaves the list alone.
            Boolean updatedItems = (Boolean)result;

            if (!this.isCancelled() && updatedItems.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
