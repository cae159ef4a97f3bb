/*
 * Runs an audio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in a seek bar, time labels, a title and play/pause
 * buttons. The playlist is either built directly from the track resource arrays in onCreate, or
 * obtained from Audio307849_PlaylistManager through LOAD, EXPAND and SAVE intents, whose answers
 * arrive as local broadcasts handled by PlaylistManagerReceiver. The service binding and the
 * receivers are set up in onStart and released in onStop, so audioService, currentPlaylist and the
 * lazily found views are shared by callbacks that can arrive in any order. Shuffle and repeat
 * modes live in shared preferences and are copied onto each new playlist. Context menu actions set
 * sounds after a write-settings and storage permission chain, share tracks, open a track info
 * dialog fed by background lookups, and drive AudioCacheService downloads.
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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click, track select and track context menu listener, so the player
 * buttons and the PlaylistAdapter rows all report back to onClick, onItemClick and
 * onCreateTrackContextMenu here.
 */
public class Audio307849
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Set true when the base class is asked to retain a non-configuration instance, and cleared
     * again in each onPause.
     */
    private boolean retainingInstance;

    /**
     * saveListState reads the first fully visible row from this manager, and updateList scrolls
     * back to that row after the list is rebuilt.
     */
    protected LinearLayoutManager layoutManager;

    // Player
    int labelId = -1;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied after the dialog's ScrollView has been laid out.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog
     * reads them, and a field that is null or empty hides its heading, separator and text rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the station status block built by buildTrackMessage, or an empty string when no remote
     * station data arrived.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The sound type waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm. The
     * same number is used as the permission request code. Both this field and pendingTrackIndex go
     * back to -1 once the request completes, is refused or is cancelled.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources describe a playlist that goes through the playlist manager. It
     * chooses the load path in onCreate, keeps the refresh action, triggers the save in onStop and
     * the reload in onRestart, and is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or updateList first sees both a playlist and a service may play track 0,
     * and then clears this flag.
     */
    private boolean autoPlayOnStart;

    /**
     * One Toast is created lazily and reused by showToast; each new message only changes its text
     * and shows it again.
     */
    private Toast toast = null;
    /**
     * Starting icon colors. applyTheme replaces them from the toolbar theme or from the swatch
     * colors.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * The last text passed to setTrackTitle. It is compared with R.string.no_track to tell the
     * empty-player placeholder from a real title, and is saved across recreation.
     */
    private String statusText;

    /**
     * audioBound is set once the connection delivers a binder. bindingRequested marks a
     * bindService call that onStop must balance with unbindService, and it keeps onStart and
     * playTrack from binding twice.
     */
    private boolean audioBound = false;
    private boolean bindingRequested = false;
    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * These views are found lazily by id; each setter looks its view up again while the field is
     * null. onStop nulls trackTitleView and seekBar so they are found again after the screen
     * returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The layout inflated for the track info dialog in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Menu
    private boolean showRingtoneMenu = true;
    /**
     * These flags gate the entries of the track context menu. onContextItemSelected checks the
     * same flag again before it acts on a selection.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    /**
     * Both share switches start false and nothing in this class sets them. As a result the track
     * menu has no share entry, and onCreateOptionsMenu removes the toolbar share action.
     */
    private boolean showShareMenu = false;
    private boolean showShareAction = false;

    // End Player

    protected RecyclerView recyclerView;

    /**
     * Tells onCreateOptionsMenu whether to keep the refresh action. It is set whenever the
     * playlist comes through the playlist manager, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The blinker runnable flips this flag so the current time label flashes while playback is
     * paused.
     */
    private boolean blinkOn = false;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * starts the spinner once refreshItem is known.
     */
    private boolean startProgressWhenReady;

    /**
     * The toolbar color from the swatch. It is also painted as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * The refresh action. Its expanded action view serves as the progress indicator. It is null
     * before the menu is built and when the action was removed.
     */
    private MenuItem refreshItem;

    /**
     * The list shown in the RecyclerView. It is replaced on load and expand broadcasts, and it may
     * be swapped for the service's own instance when the service already holds the same playlist.
     */
    private Playlist currentPlaylist;
    private AudioCacheApi.StatusListener cacheStatusListener;

    /**
     * Created on the thread that builds the activity, so runnables posted from showTrackInfo or
     * onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The track info lookup that is currently running. The progress dialog's cancel and onDestroy
     * cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL compared by isNewUri and saved across recreation under "LastBad7Html".
     */
    volatile String lastFailedUri;
    /**
     * The display rotation read in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Each of these receivers is created and registered in onStart and unregistered and nulled in
     * onStop, so each is non-null only while the activity is started.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when showTrackInfo opens the info dialog and cleared when the dialog is closed with OK
     * or cancelled. It is saved, and a restored true value makes onCreate reload the playlist with
     * a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info lookup has been requested or is running. The progress dialog reads it
     * when prepared, and a non-null value is saved so the lookup can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The track index to play once, taken from the AutoPlayTrack extra on a fresh launch. It is
     * reset to -1 after it is used.
     */
    private int autoPlayTrack = -1;
    /**
     * The service instance taken from the binder. It is null until the service connects and is
     * nulled again in onDestroy, so almost every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * A cache sync task that onStop cancels and releases.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Used as the analytics activity type and as the base of the event name.
     */
    private static final String TITLE = "Audio";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean initialized = true;

    /**
     * On connect, this either adopts the service's playlist or hands this activity's playlist to
     * the service, then restores the controls and runs any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast assumes the binder is a LocalBinder; the checks that follow still allow
            // audioService to be null.
            audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            audioBound = true;

            // The controls are refreshed with the service state as it stands before the playlist
            // handover below.
            updateNowPlaying();

            // A service that is paused on this playlist restarts the blinking time label, which
            // onStop stops.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            if ((currentPlaylist != null) && (audioService != null))
            {
                // If the service has no playlist or an empty one, it is free and receives this
                // activity's list. If it holds a non-empty list, that list is adopted only when it
                // is the same playlist; otherwise the service keeps its own.
                Playlist serviceList = audioService.getPlaylist();

                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    // Use the service's copy if it holds the same playlist.
                    if (currentPlaylist.isSamePlaylist(serviceList))
                    {
                        // Once currentPlaylist points at the service's instance, index and state
                        // changes made by either side land on one shared object.
                        currentPlaylist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto play runs here when the service connects after the playlist is ready;
                // updateList covers the opposite order. A requested track takes priority over the
                // fresh-start default of track 0, and neither path checks the player state here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The icons follow the modes stored in preferences. The service's modes are used only
            // when no preferences object is returned.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It records the service and loads this activity's cache data
     * when the service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            cacheBound = true;

            // The cache service is told which data file is current, and then loads this activity's
            // own cache file, named after the class.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio307849_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // Refreshes the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getPosition();

                // A position of -1 means the service reports none, and the label shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The runnable reposts itself only while the service is playing, so the loop ends
                // by itself on pause or stop. updateNowPlaying starts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /*
     * Builds the "listening to" text used when sharing a track.
     *
     * @param item The track to describe.
     *
     * @return The text string that can be sent as an intent.
     */
    private String buildListeningText(AudioItem item)
    {
        // Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)".
        // Title and year only gives "Song (1999)". No title falls back to the URL. The result is
        // formatted into R.string.listening_to unless it is empty.
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // An empty string counts as missing, the same as null.
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // If at least one metadata value is not empty, append metadata
                // to the string.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";

                    if (hasArtist && hasAlbum)
                    {
                        text += artist + ", " + album;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                    }
                    else
                    {
                        text += year;
                    }

                    // The year follows a comma only when an artist or album came first; when
                    // neither is present, the last else above already wrote the year alone.
                    if ((hasArtist || hasAlbum) && hasYear)
                    {
                        text += ", " + year;
                    }

                    text += ")";
                }
                else
                {
                    text = title;
                }

                // Append the track URL if specified.
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    // The URL follows the metadata after a single space.
                    text += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                // Without a title, the URL alone becomes the whole text, and any artist or album
                // values are ignored.
                text = item.uri;
            }
        }

        // An empty text stays empty, so the share code falls back to the station label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Builds a dialog message string for this activity.
     *
     * @param isOnline True if the station reports itself as online.
     * @param result The remote station metadata wrapped in a DialogResult instance.
     *
     * @return A string that can be used as a dialog message.
     */
    private String buildTrackMessage(boolean isOnline, DialogResult result)
    {
        // The lines are joined with the platform line separator. The bitrate line comes last and
        // has no separator after it.
        String separator = System.getProperty("line.separator");
        String text = "";
        // The first line is the online or offline status. The listener counts and the bitrate
        // follow, each formatted from result.
        text = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;

        text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator;
        text += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
        text += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
        text += getString(R.string.metadata_bitrate, result.bitrate);

        return text;
    }

    /**
     * Sets either the ringtone, notification sound or alarm tone, asking for the
     * storage permission first if needed.
     *
     * @param type The request type: 1 for ringtone, 2 for notification sound,
     * 3 for alarm sound.
     * @param trackIndex The playlist index of the track to use.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        // The request is stored before anything else so that the dialog callbacks,
        // onActivityResult and onRequestPermissionsResult can find it. The type is also passed as
        // the permission request code, which is how codes 1 to 3 map back to a sound type.
        pendingType = type;
        pendingTrackIndex = trackIndex;

        // If storage writing is already granted, the sound is set at once. Otherwise a rationale
        // dialog or the system prompt comes first, and the sound is set later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK asks the system for the permission, using pendingType as the request
                        // code. Cancel or any other button drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio307849.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without pressing a button also drops the pending request,
                // so a later result cannot act on stale values.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (type)
            {
                // A type outside 1 to 3 sets nothing, but the pending request is still cleared
                // below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist asynchronously.
     *
     * @param maxAge The maximum age in milliseconds of a saved playlist that may
     * still be used.
     */
    private void loadPlaylist(long maxAge)
    {
        // Load the list in the background, posting a message when complete.
        Intent intent = new Intent("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.action.LOAD", null,
                this, Audio307849_PlaylistManager.class);

        // The manager is pointed at Audio307849_playlist.json and told the maximum age. Its answer
        // arrives through the broadcasts that PlaylistManagerReceiver listens for.
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio307849" + "_playlist.json");
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // startService returns at once; the loading happens in the manager service.
        startService(intent);
    }

    /**
     * Posts a message to display track/station information in a dialog after parsing
     * is complete.
     *
     * @param item The AudioItem created based on the track being displayed.
     * @param result The DialogResult instance of a successful parse, or null
     * if unsuccessful.
     */
    void showTrackInfo(final AudioItem item, final DialogResult result)
    {
        // The lookup is over, so the task and the item are cleared first. This also keeps
        // onSaveInstanceState from saving the item and restarting the lookup after recreation.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the handler, so it runs on the handler's thread
            // whichever thread calls this method.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String detail = "";

                    // Removes the progress dialog (id 3) before the info dialog (id 2) opens.
                    // Removal also makes the next showDialog(3) build a fresh dialog.
                    removeDialog(3);

                    // The comparison with DialogResult.empty() uses ==, so it matches by
                    // reference. Either case shows only the item title with no station block.
                    if ((result == null) || (result == DialogResult.empty()))
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        // result.online is an int flag; any non-zero value counts as online.
                        detail = buildTrackMessage(result.online != 0, result);

                        // If we were able to get more detailed track metadata, append it to
                        // the track information
                        if (result.getTitle().length() > 0)
                        {
                            String separator = System.getProperty("line.separator");
                            // Two separators leave a blank line. For example, item title "Station"
                            // with remote title "Song" gives "Station", an empty line, then
                            // "Song".
                            String full = separator + separator;
                            trackInfoTitle = item.title + full + result.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                    }

                    // Artist, album and year are blanked, so this dialog can only show the title,
                    // the station block and the description rows.
                    trackInfoShoutcast = detail;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator to reflect the specified mode.
     *
     * @param mode The playlist shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton image;

        image = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (image != null)
        {
            int color = accentColor;

            // SEQUENTIAL uses the shuffle icon in the accent color and SHUFFLE uses the primary
            // color. Any other mode gets the accent color and returns early.
            switch (mode)
            {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Colorize the image.
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode for the service and current playlist, then saves the
     * selection to the preferences file.
     *
     * @param mode The playlist shuffle mode to set.
     * @param statusMessage A custom status message to display using a Toast, or an
     * empty string if no message should be displayed.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        Playlist serviceList;

        // The activity's list is reshuffled on each switch to SHUFFLE.
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service list if it does not have the same items as
                // the current list.

                boolean needsShuffle;

                // A service list whose items equal the activity list, such as the shared instance
                // adopted in onServiceConnected, was already shuffled above, so it is only
                // reshuffled when its items differ or there is no activity list.
                if (currentPlaylist != null)
                    needsShuffle = !serviceList.hasSameItems(currentPlaylist);
                else
                    needsShuffle = true;

                if (needsShuffle)
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the new state to preferences.
        SharedPreferences prefs = getPrefs();

        // The mode is stored by enum name under PLAYLIST_MODE, and getShuffleMode reads it back
        // with valueOf. Renaming an enum constant would make stored values fail to parse.
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change synchronously before returning.
                prefsEditor.commit();
            }
        }

        // The options menu passes null, so mode changes from the menu show no toast.
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }

    /**
     * Updates the repeat indicator to reflect the specified mode.
     *
     * @param mode The playlist repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView image;

        image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null)
        {
            int color = accentColor;

            // OFF uses the plain icon in the accent color. ONE_TRACK uses the repeat-one icon and
            // ALL_TRACKS the plain icon, both in the primary color. Any other mode returns early
            // with the accent color.
            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Colorize the image.
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode for the service and current playlist, then saves the
     * selection to the preferences file.
     *
     * @param mode The playlist repeat mode to set.
     * @param statusMessage A custom status message to display using a Toast, or an
     * empty string if no message should be displayed.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        // Both the service and the activity's list receive the mode, so the list that plays next
        // follows it whichever one it is.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Save the new state to preferences.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                // Stored under REPEAT_MODE by enum name; getRepeatMode reads it back with valueOf.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0))
            showToast(statusMessage);
    }

    /**
     * Simple helper method to display a confirm dialog.
     *
     * @param message The dialog message.
     * @param listener The dialog button click listener.
     * @param cancelListener The dialog cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        // The same listener handles both OK and Cancel, so it must tell them apart by its which
        // argument. cancelListener covers the back key and touches outside the dialog.
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Toggle the play/pause buttons based on service state.
     */
    private void updateControls(boolean isPlaying)
    {
        // A playing service counts only when it is on this activity's playlist. While another list
        // plays, the play button stays visible.
        if (isPlaying && isPlayingPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        // The buttons are looked up on first use, so this works whether or not onCreate has
        // already stored them.
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);

        if (playButton != null)
        {
            // Exactly one of play and pause is visible when both buttons exist.
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewUri(String uri)
    {
        // A null URL always gives false. Any other URL gives true unless it equals lastFailedUri,
        // which is restored from the saved state.
        return (uri != null && !uri.equals(lastFailedUri));
    }

    // Checks that the cache service has a file on disk for the given cache file name.
    private boolean cachedFileExists(String fileName)
    {
        // Because of short-circuit evaluation, getItemPath is only called when a service exists
        // and the name is non-empty.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
               && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Asks the user to allow system write settings before a sound can be set. OK opens the write
     * settings screen with request code 50, and onActivityResult resumes from there. Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send user to the Manage Write Settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry for this app itself.
                        intent.setData(Uri.parse("package:com.lanvotix.jarangoyang"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Displays a status message using a Toast.
     *
     * @param message The status message to display.
     */
    private void showToast(String message)
    {
        // Null and empty messages are ignored, so callers can pass an empty string to mean no
        // toast.
        if ((message != null) && (message.length() > 0))
        {
            // Display a status message to the user.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the color theme to views owned by this activity.
     *
     * @param primary The primary icon color to use, or -1 to take it from the theme.
     */
    private void applyTheme(int primary)
    {
        int resId;

        // An explicit color takes priority. With -1, the primary color comes from the toolbar
        // theme style, and if that attribute does not resolve, primaryColor keeps its current
        // value.
        if (primary != -1)
        {
            primaryColor = primary;
        }
        else
        {
            resId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                primary = ThemeUtils.getThemeStyle(this, resId);
                primaryColor = ThemeUtils.getBaseColor(primary);
            }
        }

        // The accent color starts equal to the primary color and is replaced by a themed variant
        // only when the toolbar theme attribute resolves.
        accentColor = primaryColor;

        // Compute icon highlight color
        resId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            primary = ThemeUtils.getThemeStyle(this, resId);
            accentColor = ThemeUtils.getThemedColor(primary, primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels use the primary color; the
        // shuffle and repeat indicators use the accent color.
        ImageView image = (ImageView)findViewById(R.id.play);

        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.pause);

        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(primaryColor);

        image = (ImageView)findViewById(R.id.prev);

        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.next);

        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    /**
     * Starts the service that sets the given track as the specified type of sound.
     */
    private void setRingtone(int trackIndex, int type)
    {
        // The checks run in order: external storage mounted, playlist present, item found, not a
        // live stream, and a phone for ringtones. The first one that fails shows a long toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;

                // An out-of-range index leaves item null, which ends in the could-not-get-item
                // toast.
                if (currentPlaylist.isValidIndex(trackIndex))
                    item = currentPlaylist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.source.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type needs a phone.
                    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type. SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE", type);

                    // Execute asynchronously.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

        return;
    }

    /**
     * Updates the total time indicator to the specified time string.
     *
     * @param time The string to set as the total time indicator text.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the track title to the specified value and updates the text view.
     *
     * @param title The text to set the text view to.
     */
    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the title is kept for the
        // saved state and later comparisons.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)this.findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Updates the current time indicator to the specified time string.
     *
     * @param time The string to set as the current time indicator text.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Attempts to start playing the track identified by the itemIndex.
     *
     * @param itemIndex The playlist index of the target track.
     */
    private void playTrack(int itemIndex)
    {
        // The index is marked current on the activity's list first, so a later press of play picks
        // the same track even when no service is bound.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(itemIndex);

        // Verify that the item exists.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item;

        // The item is read through the adapter. Without an adapter, or for an index the adapter
        // cannot supply, nothing is sent to the service.
        if (adapter != null)
            item = ((PlaylistAdapter)adapter).getItem(itemIndex);
        else
            item = null;

        if ((item != null) && (audioService != null))
        {
            // The service is given this playlist before the play intent that names the track by
            // index.
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Force the Now Playing text to be reacquired.
            trackTitleView = null;

            // When the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed here.
            if (!audioBound)
            {
                bindingRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    // Convert the ringtone type into a user-friendly string. Note that
    // this string may be shown in a Toast, so it needs to be properly capitalized.
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only the three RingtoneManager types are accepted; any other value throws
                // IllegalArgumentException, so callers must pass one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Event name used for analytics.
    private static String getEventName()
    {
        // With TITLE "Audio" this gives "audio_event".
        return TITLE.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     * and save it afterwards.
     */
    private void expandPlaylist()
    {
        // The manager rebuilds the playlist from the four track resource arrays and saves it to
        // the same JSON file that loadPlaylist reads. The outcome returns as a PLAYLIST_EXPANDED
        // or ERROR broadcast.
        Intent intent = new Intent("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio307849_PlaylistManager.class);

        // The expander holds only the key, the trigger, the modes and the owner class. The manager
        // receives the built list through its static setCurrentPlaylist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // This is the same key used when onCreate builds a fixed playlist, so both paths identify
        // the list alike.
        expander.key = "Audio307849" + "/" + "playlist_690955_673461_307849";
        expander.trigger = Playlist.ExpandTrigger.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio307849_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307849_track_files);
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307849_track_titles);
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307849_track_descriptions);
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307849_track_types);
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio307849" + "_playlist.json");
        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner runs until the expanded broadcast, or an ERROR_EXPANDING status,
        // calls stopProgress.
        startProgress();
    }

    /**
     * Shows currentPlaylist in the RecyclerView, restores the saved scroll position, and, on a
     * fresh start, runs the pending auto play once a service is known.
     */
    private void updateList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter, with this activity as both track select and context
        // menu listener; later calls only swap its playlist.
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio307849));
        }
        else
        {
            adapter = recyclerView.getAdapter();

            if (adapter != null)
                ((PlaylistAdapter)adapter).setPlaylist(currentPlaylist);
        }

        // Restore the last position after the list has been updated.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // listIndex comes from saveListState in the activity's private preferences, and defaults
        // to 0, the top of the list.
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((currentPlaylist != null) && (audioService != null))
        {
            // Play the requested track, or the first one on a fresh start.

            if (autoPlayTrack >= 0)
            {
                // On a fresh start, the requested track plays only if the service is stopped or
                // is paused on a different playlist. A track already running on this playlist is
                // left alone.
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }

            // autoPlayOnStart is cleared whenever both a playlist and a service were present, even
            // if nothing played, so the start-up auto play is tried only once.
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named file shared across the app for the shuffle and repeat modes. It is separate from
        // the per-activity preferences that hold the list position.
        return this.getSharedPreferences("com.lanvotix.jarangoyang.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            // A missing key yields OFF. A stored name that is not in the enum makes valueOf throw
            // IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }

        // valueOf never returns null, so these fallbacks apply only when no preferences object was
        // returned.
        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            // SEQUENTIAL is the default when nothing is stored. As with the repeat mode, the
            // fallbacks below run only without a preferences object.
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void saveListState()
    {
        int listIndex;

        if (layoutManager != null)
        {
            // Uses the first fully visible row. NO_POSITION, for example with an empty list, is
            // saved as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex == RecyclerView.NO_POSITION) ? 0 : listIndex;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The player state, by enum name, and the current index are added only when a
                    // playlist exists. Nothing at all is written without a layout manager.
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks if the audio service has a reference to this playlist.
     *
     * @return true if the service is using this playlist, false otherwise.
     */
    private boolean isPlayingPlaylist()
    {
        // Whether it is the same playlist is decided by Playlist.isSamePlaylist, not by object
        // identity.
        return (audioService != null) && (currentPlaylist != null)
               && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        final boolean canWrite;

        // Before Android M there is no runtime write-settings permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    private boolean hasPhone()
    {
        boolean isPhone = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm != null)
        {
            // A phone type of NONE means the device cannot take a ringtone. When no
            // TelephonyManager is returned, the device is treated as having a phone.
            isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            isPhone = true;
        }

        return isPhone;
    }

    private void startProgress()
    {
        // Without the menu item yet, the flag stays set, and onCreateOptionsMenu calls this method
        // again once refreshItem exists.
        startProgressWhenReady = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    private void stopProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Updates the now playing text and seek bar to reflect the current state of the
     * player.
     */
    private void updateNowPlaying()
    {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The controls are live only while the service is on this playlist. Otherwise the bar
            // is disabled, both times read 0:00, the placeholder title is shown and blinking
            // stops.
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // An inactive service only resets the bar; the labels keep their current text.
                if (audioService.isActive())
                {
                    // The bar's maximum is the track duration, so progress values and the
                    // positions from getPosition share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // A title already on screen is kept unless it is the placeholder, so text
                    // delivered by broadcast is not overwritten.
                    if (trackTitleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts progressRunnable's one-second loop, which repeats only while the
                        // service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. A user drag always moves the time
                // label, but it seeks the service only while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updateControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are repainted so they reflect the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void requestSave()
    {
        Intent intent = new Intent("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.action.SAVE", null,
                this, Audio307849_PlaylistManager.class);

        intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio307849" + "_playlist.json");
        // The manager takes the list to save from its static current playlist, so that playlist is
        // set just before the SAVE intent is sent.
        Audio307849_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected when the service holds an equivalent list.
     */
    private void mergeWithService(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist serviceList = audioService.getPlaylist();

            // When the service has no list, the playlist is handed over directly.
            if (serviceList != null)
            {
                // A service list not equal to currentPlaylist is merged only when it is the same
                // playlist, by carrying its current track into the new list. A different playlist
                // returns without touching the service at all.
                if (!serviceList.isEqualTo(currentPlaylist))
                {
                    if (!serviceList.isSamePlaylist(playlist))
                        return;

                    int index = serviceList.getCurrentIndex();

                    // The service list's own index is trusted only if its item matches what the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by URI; -1 means it was not found.
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = playlist.indexOf(item);

                            if (index == -1)
                                index = playlist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves that list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // The player state is copied whenever a service list exists, including when it
                // equals currentPlaylist.
                playlist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    private void stopBlinking()
    {
        // The label is also forced visible, so stopping during the hidden half of a blink does not
        // leave the time hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible; the Blinker decides
     * when the ticks occur.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // The group id encodes the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // The item id carries the track index, which onContextItemSelected reads back.
        int menuItemOrder = 0;
        AudioItem item;

        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex))
        {
            item = currentPlaylist.getItem(trackIndex);

            // Without an item, the generic title is used and no info entry is added, but the sound
            // entries still appear.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, menuItemOrder, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone as well as its flag.
            if (showRingtoneMenu && hasPhone())
            {
                menu.add(1, trackIndex, menuItemOrder, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                menu.add(2, trackIndex, menuItemOrder, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(3, trackIndex, menuItemOrder, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(4, trackIndex, menuItemOrder, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextItem)
    {
        boolean result;

        int itemId = contextItem.getItemId();

        // An item id of -1 carries no track index, so such items go to the base class.
        if (itemId != -1)
        {
            result = true;

            switch (contextItem.getGroupId())
            {
                case 6:
                    // Track info: the dialog starts the lookup when it is prepared.
                    if (currentPlaylist != null)
                    {
                        AudioItem item = currentPlaylist.getItem(itemId);

                        if (item != null)
                        {
                            item.source.isStream();
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose which lookup task to start.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Write settings are checked before the storage permission. Without them the
                    // user is first sent to the settings screen, and onActivityResult resumes the
                    // chain.
                    if (showRingtoneMenu)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (showShareMenu)
                    {
                        Intent shareIntent = null;

                        // Send an intent to the platform to share the track text.
                        if (currentPlaylist != null)
                        {
                            AudioItem item = currentPlaylist.getItem(itemId);

                            if (item != null)
                            {
                                // An empty result means the item had neither a title nor a URL.
                                String displayText = buildListeningText(item);

                                // If all we have is the station label, use that instead of just an empty string.

                                if (displayText.length() == 0)
                                {
                                    // Falls back to the station label for this labelId.
                                    displayText = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                            }
                            else
                            {
                                // The selected track is not valid.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 11:
                    // Download the track, then play it.
                    if (currentPlaylist != null)
                    {
                        AudioItem item = currentPlaylist.getItem(itemId);

                        // Only cacheable items that are not live streams are downloaded.
                        if ((item != null) && item.isCacheable() && !item.source.isStream())
                        {
                            // Separate codes from RequestCodes.next() keep the play PendingIntent
                            // and the load PendingIntent distinct from each other and from earlier
                            // requests.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = item.title;

                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix, the title, and a PendingIntent that
                            // reloads the JSON playlist. It is wrapped as a PendingIntent so it
                            // can be sent after the download.
                            Intent intent = new Intent("com.lanvotix.jarangoyang.audio.action.PLAY",
                                    null, Audio307849.this, AudioService.class);

                            intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_ID", playlist.id);

                            // Provide the managers with access to the current playlist.
                            intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_MANAGER_PREFIX", Audio307849_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.lanvotix.jarangoyang.extra.TITLE", title);

                            Intent loadIntent = Audio307849_PlaylistManager.createLoadIntent(this,
                                    "Audio307849" + "_playlist.json");

                            intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY set to true starts the service
                                // with the same PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent;

                                    cacheIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Queue the track for download.
                    if (currentPlaylist != null)
                    {
                        AudioItem item = currentPlaylist.getItem(itemId);

                        // A queued download follows the same rules as group 11, but with AUTOPLAY
                        // set to false and no play intent.
                        if ((item != null) && item.isCacheable() && !item.source.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri);
                            }
                            else
                            {
                                Intent cacheIntent;

                                cacheIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download.
                    if ((currentPlaylist != null) && (audioCacheService != null))
                    {
                        AudioItem item = currentPlaylist.getItem(itemId);

                        if (item != null)
                        {
                            // Cancelling needs the bound cache service; without one, nothing
                            // happens.
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause.
                    if (audioService != null && currentPlaylist != null)
                    {
                        // Pause, and stop below, act only on the track currently playing from this
                        // playlist.
                        if (isPlayingPlaylist() && currentPlaylist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop.
                    if (audioService != null && currentPlaylist != null)
                    {
                        if (isPlayingPlaylist() && currentPlaylist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Replay from the beginning.
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean refreshList = false;
                        // For the current track, the player seeks to 0 and the stored progress
                        // resets. For any other track, only the progress stored in the cache
                        // service is reset. The list is repainted only if something changed.
                        boolean isCurrentTrack = isPlayingPlaylist() && currentPlaylist.isCurrentIndex(itemId);

                        if (isCurrentTrack)
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);

                            refreshList = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
                            refreshList = true;
                        }

                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Delete the cached copy.
                    if (currentPlaylist != null)
                    {
                        AudioItem item = currentPlaylist.getItem(itemId);

                        if (item != null)
                        {
                            // A bound cache service deletes the item directly; otherwise a DELETE
                            // intent carrying the URI starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                Intent cacheIntent;

                                cacheIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", item.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(contextItem);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(contextItem);
        }

        return result;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Title reported to analytics.
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio307849_activity_title);
    }

    /**
     * Returns the activity type reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return TITLE;
    }

    /**
     * @return true to enable Toolbar support.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * @return false, this activity does not use a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Applies the toolbar colors once they are known.
     *
     * @param primaryColor The toolbar color, or -1 if none.
     * @param accentColor The icon color to use.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // A swatch color of -1 leaves the control bar background as it is. The accent color is
        // always passed to applyTheme, where -1 means take the color from the theme.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(accentColor);
    }

    /**
     * Gets the parent class names that should be used for Up navigation.
     *
     * @return An array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return false because this activity is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reports whether a parent activity is reachable.
     *
     * @return true if the parent activity can be reached, false otherwise.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write settings screen opened by requestWriteSettings. The result
        // code is ignored because canWriteSettings is checked directly.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The user granted write settings permission, so
                // set the sound they wanted to set.
                if ((pendingType != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingType, pendingTrackIndex);
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        int id;

        if (view == null)
            return;

        id = view.getId();

        // Play hands the service this playlist and resumes the list's current track, or track 0
        // when there is no list.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", ((currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0));
                intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service only while it plays this list. Otherwise
            // they just move the list's current index and repaint, so nothing starts playing.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();

            // Toggle shuffle mode, then show a temporary message indicating the current status.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycle the repeat mode, then show a temporary message indicating the current status.
            switch (mode)
            {
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio307849_activity_title);

            // The stub is inflated with the music_controls layout; if inflation returns no view,
            // the stub is hidden.
            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
                // View.NO_ID lets the inflated root keep the id given in the music_controls
                // layout.
                stub.setInflatedId(View.NO_ID);

                View view = stub.inflate();

                if (view == null)
                    stub.setVisibility(View.GONE);
            }

            // The buttons are wired to onClick here. The play and pause references are kept so
            // updateControls can toggle them without another lookup.
            if (playButton == null)
                playButton = (ImageButton)this.findViewById(R.id.play);

            if (playButton != null)
                playButton.setOnClickListener(this);

            if (pauseButton == null)
                pauseButton = (ImageButton)this.findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setOnClickListener(this);


            ImageButton image = (ImageButton)findViewById(R.id.prev);

            if (image != null)
            {
                image.setOnClickListener(this);
            }

            image = (ImageButton)findViewById(R.id.next);

            if (image != null)
            {
                image.setOnClickListener(this);
            }

            image = (ImageButton)findViewById(R.id.stop);

            if (image != null)
                image.setOnClickListener(this);

            image = (ImageButton)findViewById(R.id.indicator_shuffle);

            if (image != null)
                image.setOnClickListener(this);

            image = (ImageButton)findViewById(R.id.indicator_repeat);

            if (image != null)
                image.setOnClickListener(this);

        boolean recreatePlaylist = false;
        // recyclerView is used without a null check here and in many methods, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that changes to the content do not resize the view
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelId starts at -1 and receives the default station label id, which the share text
        // falls back to.
        if (labelId == -1)
            labelId = StationLabels.getDefaultId(this);

        // A restore brings back the info dialog texts, the pending lookup item and the menu flags.
        // A pending lookup also forces a fresh playlist load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            recreatePlaylist = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();

        if (intent != null)
        {
            // -1 means no track was requested. Any value of 0 or more is a playlist index played
            // once the list and the service are both ready, on a fresh launch only.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // A launch from a notification suppresses the start-up auto play.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Don't autoPlay when the activity is started by the notification or restored.
        autoPlayOnStart = !(savedInstanceState != null || fromNotification);

        // When the manager is idle, this chooses between loading the saved JSON list and building
        // the list directly. When the manager is already loading, its later broadcast supplies the
        // list.
        if (!Audio307849_PlaylistManager.isLoading(this))
        {
            // The result depends only on the track types and files resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307849_track_types, R.array.Audio307849_track_files);

            if (playlistExpandable)
            {
                long maxAge;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to a day old is
                // reused. A maxAge of 0 forces a reload when a track info dialog was open or a
                // lookup was pending at restore. onRestart passes the same DAY_IN_MILLIS.
                if (!showingTrackInfo && !recreatePlaylist)
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds.
                else
                    maxAge = 0;

                // The refresh action is kept for manager-backed playlists so the user can rebuild
                // the list.
                needRefreshAction = true;

                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // A fixed playlist is built synchronously with the same key and shown at once. It
                // never goes through the manager, and onStop does not save it.
                expander.key = "Audio307849" + "/" + "playlist_690955_673461_307849";
                expander = expander.fromResources(this, R.array.Audio307849_track_files,
                        R.array.Audio307849_track_titles,
                        R.array.Audio307849_track_descriptions,
                        R.array.Audio307849_track_types);

                expander.trigger = Playlist.ExpandTrigger.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();

                currentPlaylist = expander.build();

                updateList();
            }
        }
        else
        {
            // The playlist manager is already loading the playlist.

            if (savedInstanceState == null)
            {
                // A fresh start learns from the resources whether the refresh action is needed;
                // after recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307849_track_types, R.array.Audio307849_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running shows the spinner again.
            if (Audio307849_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.

        WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        // The rotation is recorded only when a default display is returned.
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyTheme to take the primary color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup; other
        // ids go to the base class.
        switch (id)
        {
            case 2:
                // Track information dialog.
                AlertDialog.Builder dialogBuilder = null;
                LayoutInflater inflator = LayoutInflater.from(this);

                // The view is kept in trackInfoView because a managed dialog is created once and
                // refilled by onPrepareDialog each time it is shown.
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                dialogBuilder = new AlertDialog.Builder(this).setCancelable(true);
                dialog = dialogBuilder.setView(trackInfoView)
                                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which)
                                          {
                                              // Closing with OK or by cancelling clears
                                              // showingTrackInfo, which onPrepareDialog and the
                                              // saved state read.
                                              showingTrackInfo = false;
                                          }
                                      })
                                      .setOnCancelListener(new DialogInterface.OnCancelListener()
                                      {
                                          @Override
                                          public void onCancel(DialogInterface dialog)
                                          {
                                              showingTrackInfo = false;
                                          }
                                      })
                                      .create();
                break;

            case 3:
                // Progress dialog shown while the track information is fetched.
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling a running lookup stops the task, clears the pending item and
                        // removes the dialog, so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown as an always-visible toolbar icon only when showShareAction is
        // set; otherwise it is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for refreshable playlists. A spinner requested before the
        // menu existed starts now.
        if (needRefreshAction)
        {
            // Save the refresh action
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again into the content ad layout after the base class handles the
        // delayed load.
        AdLoader.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the running AsyncTask keeps its onPostExecute from running for a finished
        // activity. The item and the service reference are dropped as well.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        Playlist.ShuffleMode mode;
        boolean result = true;

        switch (item.getItemId())
        {
            // Refresh saves the scroll position first, then rebuilds the playlist through the
            // manager. updateList restores the position once the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                // The text comes from the active service's title and URL first, then from the
                // list's current item, and finally from the station label.
                String displayText = "";

                // Send an intent to the platform to share the current track text.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getCurrentTitle();

                    // The placeholder title is never shared as if it were a track name.
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        displayText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Append the track URL if specified.
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (displayText.length() > 0)
                            displayText += " ";

                        displayText += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    // The media player is not playing, but a playlist exists.
                    displayText = buildListeningText(currentPlaylist.getCurrentItem());
                }

                // If all we have is the station label, use that instead of just an empty string.
                if (displayText.length() == 0)
                {
                    displayText = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);

                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_on:
                // Set mode to SHUFFLE, then let the base class handle the item.
                mode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(mode, null);
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_off:
                // Set mode to SEQUENTIAL, then let the base class handle the item.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(mode, null);
                result = super.onOptionsItemSelected(item);
                break;

            // The repeat items are handled here only when a playlist exists. Without one they fall
            // through to the base class, and the stored mode stays unchanged.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = super.onOptionsItemSelected(item);
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = super.onOptionsItemSelected(item);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

           default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so updateList can restore it later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // This runs before each showing of a managed dialog, so the info view is refilled and a
        // lookup starts each time the progress dialog appears.
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View heading;
        View separator;

        switch (id)
        {
            case 3:
                // Without a pending item, NoItemRunnable is posted to the handler instead.
                if (pendingTrackItem != null)
                {
                    AudioItem item = pendingTrackItem;

                    // Streams use a remote lookup, asset tracks an AssetFileDescriptor, and other
                    // files their URL. Each task reports to a callback that holds this activity
                    // and the item.
                    if (item.source.isStream())
                    {
                        // A live stream whose URL matches lastFailedUri gets no new remote lookup.
                        // The dialog is shown with no station data, as DialogResult.empty()
                        // requests.
                        if (isNewUri(item.uri))
                        {
                            pendingTrackItem = item;

                            RemoteInfoCallback callback = new RemoteInfoCallback(this, item);

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            pendingTask = task;

                            // execute starts the task in the background. pendingTask lets the
                            // progress dialog's cancel and onDestroy stop it.
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, DialogResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        LocalInfoCallback callback = new LocalInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingTask = task;

                            try
                            {
                                // Prepend the playlist folder if specified.
                                String filePath = item.uri;
                                // Asset tracks are opened relative to the playlist folder when one
                                // is set. For example, folder "music" with url "a.mp3" opens
                                // "music/a.mp3". A dialog restored while the list is still
                                // loading has no folder yet, and the url alone is tried.
                                String pathPrefix = currentPlaylist != null ? currentPlaylist.folder : null;

                                if (pathPrefix != null && !"".equals(pathPrefix))
                                    filePath = pathPrefix + "/" + filePath;

                                // openFd throws IOException for an asset that is missing or stored
                                // compressed. The catch clears the pending state and posts
                                // AssetErrorRunnable.
                                AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                                task.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();

                                // Clearing both fields keeps a later save or cancel from referring
                                // to the failed lookup.
                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                    handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                        else
                        {
                            FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            pendingTask = task;

                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                        handler.post(new NoItemRunnable(this));
                }
                break;

            case 2:
                // The view is filled only while showingTrackInfo is set and after onCreateDialog
                // has inflated it.
                if (showingTrackInfo && trackInfoView != null)
                {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (tv != null)
                    {
                        String title;

                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && (trackInfoTitle.length() > 0))
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);

                        tv.setText(title);
                    }

                    // Every optional field below follows the same rule: a non-empty value shows
                    // its heading, separator and text, and otherwise all three are hidden.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (separator != null)
                            separator.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (separator != null)
                            separator.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (separator != null)
                            separator.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (separator != null)
                            separator.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);

                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // Restore the y position of the scroll window once the
                            // scrollView has been laid out.

                            if (scrollView != null)
                            {
                                // The post waits for the layout pass, because ScrollView clamps
                                // scrollTo to its content size, which is zero before layout.
                                scrollView.post(new Runnable()
                                {
                                   @Override
                                   public void run()
                                   {
                                       scrollView.scrollTo(0, trackInfoScrollY);
                                   }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (separator != null)
                            separator.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;

        if (parentItem != null)
        {
            // Handle shuffle modes
            submenu = parentItem.getSubMenu();

            if (submenu != null)
            {
                // The submenu item for the stored mode is checked. Any mode other than SEQUENTIAL
                // checks the shuffle-on item.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;
                else
                    checkedId = R.id.shuffle_mode_on;

                MenuItem item = submenu.findItem(checkedId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);

        if (parentItem != null)
        {
            // Handle repeat modes
            submenu = parentItem.getSubMenu();

            if (submenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default check, and it also applies to any repeat mode the switch does
                // not name.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = submenu.findItem(checkedId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array, which the platform sends when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not, and also for request
        // codes this class does not own.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart. Status EXPANDED leads to another
        // expansion, and SAVED to a reload with a one-day maximum age; other states change
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio307849_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved list to make sure we have the current items.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A non-null pending item means a track info request has been dispatched.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // These keys must match the ones read back in onCreate.
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows.
        // Otherwise no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound once per start, with a START intent for player type 0.
        // bindingRequested stays set until onStop unbinds.
        if (!audioBound && !bindingRequested)
        {
            bindingRequested = true;

            Intent intent = new Intent("com.lanvotix.jarangoyang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are created and registered only if absent. Because onStop removes them,
        // broadcasts are handled only while the screen is started.
        if (audioReceiver == null)
        {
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

        if (ringtoneReceiver == null)
        {
            IntentFilter listFilter = new IntentFilter("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET");

            listFilter.addAction("com.lanvotix.jarangoyang.SetRingtoneService.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, listFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter listFilter = new IntentFilter("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.PLAYLIST_LOADED");

            listFilter.addAction("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, listFilter);
        }

        // The controls are refreshed with whatever service is known now; onServiceConnected
        // refreshes them again when the binding completes.
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A manager-backed playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio307849_PlaylistManager.isSavingOrExpanding(this))
            requestSave();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs only when a bind was requested, since unbinding a connection that was
        // never bound throws IllegalArgumentException.
        if (bindingRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindingRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // A paused player's blinking stops with the screen; onServiceConnected starts it again.
        if (blinker != null)
            blinker.stop();

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored while the
     * service is unbound or playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.STATE");
                    intent.getIntExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);

                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name throws IllegalArgumentException.
                    switch (AudioService.PlayerState.valueOf(stateName))
                    {
                        // Preparing is shown like playing: the title is taken from the service,
                        // the pause button is visible, and the time resets to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getCurrentTitle());

                            updateControls(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // The seek bar is looked up here if needed, since this broadcast can
                            // arrive before updateNowPlaying has found it.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            updateControls(false);
                            stopBlinking();

                            // A real title is cleared on stop; the placeholder is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            updateNowPlaying();
                            updateControls(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and blinks the time label until another
                        // state stops the blinking.
                        case Paused:
                            updateControls(false);

                            if (blinker != null)
                                blinker.start();
                            break;
                    }

                    // Repaint the list to show the current play/pause state.

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra moves the bar to 0. Nothing changes until
                        // the seek bar has been found.
                        int position = intent.getIntExtra("com.lanvotix.jarangoyang.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.lanvotix.jarangoyang.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the placeholder. While the player is stopped, real text is
                    // blanked instead, unless the placeholder is already shown.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
                            && ((statusText != null) && !statusText.equals(getString(R.string.no_track))))
                    {
                        // Keep the title cleared while the player is stopped.
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED".equals(action))
                {}
                else if ("com.lanvotix.jarangoyang.broadcast.ERROR".equals(action))
                {
                    String message;

                    message = intent.getStringExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE");

                    // An error broadcast without a message changes nothing.
                    if (message != null)
                    {
                        // Show the error in place of the now playing text.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Receives the playlist manager's load, expand, save and error broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the list to the service if the service has no other playlist.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // playing was computed before currentPlaylist is replaced, so it compares the
                // service's list with the old playlist. It is true when the service has no list or
                // holds that same playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes the loaded list through a static accessor. A null list
                // leaves the activity unchanged.
                Playlist loadedList = Audio307849_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null)
                {
                    // Use the loaded list and restore the properties that are not
                    // stored with the list, such as repeat mode, shuffle mode.
                    currentPlaylist = loadedList;

                    // The modes come from preferences rather than from the saved file.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // mergeWithService runs before updateList, so any auto play in updateList sees
                    // the service state after the handover.
                    mergeWithService(currentPlaylist);
                    updateList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save to keep the file current.
                    requestSave();

                    // The new list goes to the service only when playing was true.
                    if (playing && audioService != null)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }

                    updateNowPlaying();

                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        // A service paused on this list restarts the blinking time label.
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so it needs to be expanded.
                expandPlaylist();
            }
            else if ("com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This is the same handover as for a loaded list, except that no save is
                // requested, because the EXPAND intent already asked the manager to save.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio307849_PlaylistManager.getCurrentPlaylist();

                if (expandedList != null)
                {
                    // Use the expanded list and restore the properties that are not stored
                    // with the list, such as repeat mode, shuffle mode.
                    currentPlaylist = expandedList;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeWithService(currentPlaylist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing && audioService != null)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when no expanded list is available.
                stopProgress();
            }
            else if (!"com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanvotix.jarangoyang.Audio307849.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String state = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS");

                if (state != null)
                {
                    // ERROR broadcasts carry a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgress();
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
            {}
            else if ("com.lanvotix.jarangoyang.SetRingtoneService.ERROR".equals(action))
            {}
        }
    }

    // Brings the cache status of the playlist's items in line with the files on disk
    // and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list view the task reads, both in the
         * background and in onPostExecute.
         */
        Audio307849 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // result becomes true whenever a cache entry changes, and that tells onPostExecute to
            // repaint the list.
            Playlist playlist = activity.currentPlaylist;
            boolean result = false;

            if ((playlist != null) && (activity.audioCacheService != null))
            {
                AudioItem item;
                AudioItem currentItem;
                CacheItem cacheItem;
                String itemUrl;

                // storageReady decides whether a pin is kept or granted; isOnline decides whether
                // queued downloads resume.
                boolean storageReady = CacheSettings.canUseStorage();
                boolean isOnline = CacheSettings.isQueueEnabled();
                boolean includeCurrent;
                int count;

                // With a service, play state marks are synced as well; without one, only the pins
                // are checked.
                if (activity.audioService != null)
                {
                    // includeCurrent is true only while the service plays this same playlist, so
                    // only then can an item match the playing one.
                    includeCurrent = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (includeCurrent)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    count = activity.currentPlaylist.size();

                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = activity.currentPlaylist.getItem(i);

                        if (item == null)
                            continue;

                        itemUrl = item.uri;

                        boolean isCurItem = item.matches(currentItem);

                        if (activity.audioCacheService.containsItem(itemUrl))
                        {
                            cacheItem = activity.audioCacheService.getItem(itemUrl);

                            if (cacheItem.flagged)
                            {
                                // A pinned item stays pinned only with storage ready and its file on
                                // disk. Otherwise it is unpinned and result marks the list for
                                // repainting.
                                if (!(storageReady && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    // Unpin the item, its file is not available.
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                // A downloaded, unpinned item with its file present on storage gets
                                // pinned. Otherwise its status drops to NONE.
                                if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    // Pin the item if we have a downloaded copy.
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                }
                                else
                                {
                                    // No file exists, so reset.
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.NONE);
                                }

                                result = true;
                            }

                            // QUEUED items resume downloading only while isQueueEnabled is true. A
                            // PLAYING or STREAMING mark on an item the player is no longer on
                            // becomes STOPPED.
                            CacheItem.CacheItemStatus status = cacheItem.status;

                            if (isOnline && (status == CacheItem.CacheItemStatus.QUEUED))
                            {
                                // Resume caching only if the track is cacheable and not a live stream.
                                if (item.isCacheable() && !item.source.isStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if (((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING))
                                    && (!includeCurrent || !isCurItem))
                            {
                                // The player is no longer on this item.
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.STOPPED);
                                result = true;
                            }
                        }

                        if (includeCurrent && isCurItem)
                        {
                            // Reflect the player state on the current item.
                            CacheItem.CacheItemStatus status;

                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // left as it is.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    status = CacheItem.CacheItemStatus.STREAMING;
                                else
                                    status = CacheItem.CacheItemStatus.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                status = CacheItem.CacheItemStatus.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(itemUrl, status);
                            result = true;
                        }
                    }
                }
                else
                {
                    count = activity.currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = activity.currentPlaylist.getItem(i);

                        if (item == null)
                            continue;

                        itemUrl = item.uri;

                        if (activity.audioCacheService.containsItem(itemUrl))
                        {
                            cacheItem = activity.audioCacheService.getItem(itemUrl);

                            // Without a service, the same pin rules apply and the play state marks
                            // are left untouched.
                            if (cacheItem.flagged)
                            {
                                if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                // Unpin the item, its file is not available.
                                activity.audioCacheService.setItemFlag(itemUrl, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                    continue;

                                if (storageReady && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    // Pin the item if we have a downloaded copy.
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                }
                                else
                                {
                                    // No file exists, so reset.
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheItemStatus.NONE);
                                }
                            }

                            result = true;
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // This method runs on the UI thread.
            if (!isCancelled())
            {
                // A cancelled task skips the repaint. notifyDataSetChanged redraws every row, so
                // the pin and status changes all appear.
                if (((Boolean)result).booleanValue() && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
