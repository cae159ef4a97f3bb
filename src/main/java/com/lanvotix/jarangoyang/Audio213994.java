/*
 * Registers for the playlist manager's broadcasts on create and, unless a load or expand is
 * already running, requests a load of the stored playlist. NOT_LOADED leads to expandPlaylist,
 * while LOADED or EXPANDED puts the manager's current playlist in the list. The soundboard service
 * is bound from onStart to onStop, and onStop also hands the playlist back to the manager to save.
 * For track info, the context menu sets trackInfoItem and shows dialog 3, whose prepare step
 * starts the lookup. The outcome fills the trackInfo fields, clears the pending state and shows
 * dialog 2.
 */
package com.lanvotix.jarangoyang;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A soundboard: lists the sounds its playlist manager loads (or expands from the screen's arrays
 * when none is stored), plays a tapped one through the soundboard player, and shows a row's
 * track info from its context menu.
 */
public class Audio213994 extends AndromoActivity
    implements PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * The load, save and expand requests all name this one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio213994_playlist.json";
    /**
     * Used only for the four array extras sent with EXPAND; the other keys come from the manager's
     * constants.
     */
    private static final String EXTRA_PREFIX = "com.lanvotix.jarangoyang.PlaylistManager.extra.";

    /** Runs only the track-info outcomes posted from onPrepareDialog. */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Holds bindService's result, so onStop unbinds only a binding that was made.
     */
    private boolean serviceBound;
    /**
     * Inflated once in onCreateDialog(2) and filled by every later onPrepareDialog(2).
     */
    private View trackInfoView;

    /** The row whose track info is being looked up, and its lookup; both null when none runs. */
    AudioItem trackInfoItem;
    TrackInfoTask<?> trackInfoTask;
    /** The stream whose status could not be had; it is not asked for again. */
    String lastFailedUri;
    /**
     * Set just before showDialog(2) and cleared by OK or cancel; dialog 2 is refilled only while
     * it is true.
     */
    boolean showingTrackInfo;
    /**
     * These are the texts dialog 2 shows; an empty or null one hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder, so the bound service must return one.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, taps on rows are ignored.
            audioService = null;
        }
    };

    /** A loaded or expanded playlist is shown; none stored is expanded from the arrays. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio213994_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio213994_PlaylistManager.getCurrentPlaylist() != null) {
                // Both LOADED and EXPANDED take the playlist from the manager, not from the
                // intent. A null current playlist leaves the list unchanged.
                playlist = Audio213994_PlaylistManager.getCurrentPlaylist();
                // A new adapter is made each time, with this screen as context and as both row
                // listeners.
                recyclerView.setAdapter(new PlaylistAdapter(Audio213994.this, Audio213994.this, Audio213994.this, playlist, R.layout.audio_list_row_audio213994));
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio213994_activity_title);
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
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // the toolbar keeps the theme's colours
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio213994_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The receiver is registered before the load is requested, so the broadcast sent when the
        // load ends cannot be missed.
        IntentFilter filter = new IntentFilter(Audio213994_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio213994_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
        // The expanded action is built from the manager's action prefix, and the receiver treats
        // it the same as LOADED.
        filter.addAction(Audio213994_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // A load or expand under way broadcasts its playlist when done.
        if (!Audio213994_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent intent = new Intent(Audio213994_PlaylistManager.PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio213994_PlaylistManager.class);
            intent.putExtra(Audio213994_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
            // The max age sent is one day, 86,400,000 ms.
            intent.putExtra(Audio213994_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            startService(intent);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Intent intent = new Intent("com.lanvotix.jarangoyang.soundboard.action.START", null, this, SoundboardService.class);
        intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
        // BIND_AUTO_CREATE starts the service if it is not running. PLAYER_TYPE 1 matches the
        // playerType set on each tap.
        serviceBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Nothing is saved before a playlist has arrived, nor while the manager is already saving
        // or expanding.
        if (playlist != null && !Audio213994_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager writes the playlist it holds.
            Audio213994_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(Audio213994_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio213994_PlaylistManager.class);
            intent.putExtra(Audio213994_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
            startService(intent);
        }
        if (serviceBound) {
            // Unbinding does not call onServiceDisconnected, so the reference is dropped here by
            // hand.
            unbindService(playerConnection);
            serviceBound = false;
            audioService = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // The receiver goes first so no playlist broadcast reaches a destroyed screen. A running
        // lookup is then cancelled with interruption allowed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    /** The manager builds the playlist from the screen's arrays, on the seed it is given. */
    private void expandPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio213994/playlist_690955_673461_213994";
        expander.ownerClass = getClass().getName();
        // The built playlist becomes the manager's current one before the EXPAND request, so the
        // manager has it, with this key and owner class, to work on.
        Audio213994_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Audio213994_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio213994_PlaylistManager.class);
        // The four track arrays are passed by resource id rather than by content.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio213994_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio213994_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio213994_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio213994_track_types);
        intent.putExtra(Audio213994_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // A row no longer bound has no position.
        if (position < 0 || audioService == null) {
            return;
        }
        // Each tap hands the player this screen's whole playlist and turns autoplay off before the
        // play request for the tapped index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        // The play action and target class come from the bound service, so the request reaches
        // that same service.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", position);
        startService(intent);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // isValidIndex keeps a stale position from adding a menu item.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // Group 6 marks the item as this screen's, and its id carries the row position that
            // onContextItemSelected looks up.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // The lookup starts when dialog 3 is prepared.
        trackInfoItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    /** Dialog 2 shows the track info, dialog 3 waits for it; cancelling 3 ends the lookup. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2) {
            // Inflated without a parent because the dialog itself hosts the view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The task may be null when the outcome was posted as a runnable instead of
                    // run as a task.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    clearPendingTrackInfo();
                    // removeDialog instead of dismiss, so the next showDialog(3) creates the
                    // dialog anew.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        } else if (id == 3) {
            // The outcome comes back through the helpers; the runnables are posted, as dialog 3
            // is only about to show.
            final AudioItem item = trackInfoItem;
            // With no row pending there is nothing to look up, so only the error runnable is
            // posted.
            if (item == null) {
                handler.post(new Audio213994ErrorRunnable(this));
            } else if (item.source.isStream()) {
                // A stream that failed before skips the network and shows only the row's own title
                // and description.
                if (item.uri.equals(lastFailedUri)) {
                    handler.post(new Audio213994FallbackRunnable(this, item));
                } else {
                    // The stream uri is looked up by a task whose callback either calls
                    // showTrackInfo or records the uri as failed.
                    trackInfoTask = new RemoteTrackInfoTask(new Audio213994RemoteInfoCallback(this, item));
                    trackInfoTask.execute(item.uri);
                }
            } else if (item.isAsset()) {
                try {
                    // Assets open under the playlist's folder when it has one. For example, folder
                    // "sounds" and uri "a.mp3" open "sounds/a.mp3", while an empty folder opens
                    // "a.mp3".
                    AssetFileDescriptor afd = getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri);
                    trackInfoTask = new AssetTrackInfoTask(new Audio213994LocalInfoCallback(this, item));
                    // The open descriptor goes to the task, which closes it once the retriever has
                    // read it.
                    trackInfoTask.execute(afd);
                } catch (IOException e) {
                    // An asset that cannot be opened clears the pending state at once; dialog 3's
                    // removal and the toast follow on the handler.
                    clearPendingTrackInfo();
                    handler.post(new Audio213994ErrorRunnable(this));
                }
            } else {
                // Any other row is read by its uri as a file path.
                trackInfoTask = new FileTrackInfoTask(new Audio213994LocalInfoCallback(this, item));
                trackInfoTask.execute(item.uri);
            }
        }
    }

    /** A section of dialog 2 shows, with its heading and line, only when it has a text. */
    private void showSection(int headingId, int lineId, int textId, String text)
    {
        // For example, "" or null makes all three views GONE, while "1999" makes them VISIBLE.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * A stream's status, or without one only the row's title and description: the song now
     * playing follows the title, and the status fields fill the stream section.
     */
    void showTrackInfo(AudioItem item, DialogResult result)
    {
        removeDialog(3);
        clearPendingTrackInfo();
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (result != null) {
            // A non-empty song title from the status goes under the row's title after a blank
            // line: "Radio" and "Song" give "Radio\n\nSong".
            if (result.getTitle().length() > 0) {
                trackInfoTitle = item.title + "\n\n" + result.getTitle();
            }
            // The stream section has five lines: online or offline by whether online is non-zero,
            // current with unique listeners, peak, max and bitrate.
            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + "\n" + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + "\n" + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + "\n" + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + "\n" + getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // The view is rewound before the dialog shows, so new text never opens part-way down.
        resetTrackInfoScroll();
        showingTrackInfo = true;
        // This runs right before dialog 2 opens, so an error toast or fallback still queued from
        // an earlier lookup cannot follow it.
        removePendingTrackInfoRunnables();
        showDialog(2);
    }

    /** The lookup is over: nothing is left to cancel. */
    void clearPendingTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A track-info dialog shown before starts at its top for the next track. */
    void resetTrackInfoScroll()
    {
        // trackInfoView exists only once onCreateDialog(2) has run; before the first showing there
        // is nothing to rewind.
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    /** An outcome still posted from an earlier lookup shows no dialog over this one. */
    void removePendingTrackInfoRunnables()
    {
        // A null token removes every pending callback and message on this handler, which here are
        // only the posted track-info outcomes.
        handler.removeCallbacksAndMessages(null);
    }
}
