/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX.
 * onHandleIntent dispatches by action to loadPlaylist or savePlaylist, or builds an expanded
 * playlist itself through a PlaylistExpander; the success paths replace the static currentPlaylist
 * before broadcasting. Progress is kept both in the volatile status field and in
 * SharedPreferences, so the static isLoading, isExpanding and isSaving queries can read it from
 * any component. A cancel intent is handled in onStartCommand on the main thread, where it flags
 * the worker and cancels the loader or expander held in the volatile fields.
 */
package com.lanvotix.jarangoyang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading/saving/expanding a playlist. This happens on the background
 * thread.
 */
public class Audio213990_PlaylistManager extends IntentService {
    /**
     * Shared across instances and threads: the worker writes it after a fresh load or an expand,
     * SAVE and EXPAND read it, and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread and read by the worker between steps, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts include its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.lanvotix.jarangoyang.Audio213990.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lanvotix.jarangoyang.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // if intent does not specify max age, use this
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 1000L * 60 * 60 * 24; // 24 hours

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a caller checking either
     * one sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The new value is picked up by the next SAVE or EXPAND intent that the worker handles.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {

            if (prefs != null && prefs.contains(PREF_STATUS)) {
                String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    /**
     * commit writes synchronously on the calling thread, so the preference is updated before any
     * broadcast that follows, and a receiver calling readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio213990_PlaylistManager() {
        super("Audio213990_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // create intent with specified filename. Max age 0: loaded whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio213990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before onHandleIntent runs; all broadcasts from this class
        // stay within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not cut short; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) { // save should be uninterrupted
            // cancel the loader
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // cancel the expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
     * while the worker is still busy with an earlier intent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // A cancel intent is still passed to super and queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Handled here so loadPlaylist never sees an empty name; broadcastError omits the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // cancelled? broadcast error
                if (cancelled) {
                    // Checked only after loadPlaylist returns, so a playlist loaded just before
                    // the cancel is discarded and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Also covers a cancel that reached the loader or expander directly, such as from
                // onDestroy, without setting the cancelled flag.
                if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                if (playlist != null) {
                    // "fresh" playlist!

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before sendBroadcast so that receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {
                    // else playlist is stale or not loaded successfully;
                    // the status is already set by loadPlaylist(...)

                    Intent broadcast = new Intent();
                    // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING; when
                    // the loader reports failure without throwing, it is still LOADING.
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist source = currentPlaylist;

                if (source != null) {
                    // get string-array resource IDs for the track data
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four arrays are read from the resources and passed to addTracks
                    // together; an extra that is absent reads as 0.
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistId = source.id;

                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // shouldSave is true and savePlaylist then reports ERROR_SAVING; an empty name
                    // turns saving off.
                    boolean shouldSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // cancelled: broadcast error, no expanded playlist
                    if (cancelled) {
                        // Checked before building; a cancel that arrives after this point is
                        // caught later through expander.isCancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else {
                        // build the expanded playlist from the resource arrays
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before building so a concurrent cancel can reach
                            // it; the flags copied below carry the source's attributes into the
                            // expanded playlist.
                            expander = new Playlist.PlaylistExpander(this, source.id, source.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(resIdFiles);
                                String[] titles = r.getStringArray(resIdTitles);
                                String[] descriptions = r.getStringArray(resIdDescriptions);
                                String[] trackTypes = r.getStringArray(resIdTrackTypes);
                                expander.ownerClass = source.ownerClass;
                                expander.isOnDevice = source.isOnDevice;
                                expander.hasAlbumArt = source.hasAlbumArt;
                                expander.isExplicit = source.isExplicit;
                                expander.isPublic = source.isPublic;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // The cancel test comes first, so a playlist built before the cancel landed is
                    // dropped and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }


                        // savePlaylist moves the status on through SAVING to SAVED or
                        // ERROR_SAVING, so after a save the stored status is no longer EXPANDED.
                        if (shouldSave) {
                            // save the expanded playlist (will broadcast error/saved)
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist so onDestroy leaves the loader alone; savePlaylist sets
                // it again once its inputs pass validation.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only after a good load within the age limit, otherwise null, with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the loader was
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // time before loading, used for the playlist's age
                long loadStartMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // only set fresh if good load and not canceled

                    long ageMillis = loadStartMillis - loader.timestamp;
                    // && binds tighter than ||, so any max age of 0 or less accepts every age.
                    // Example: maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms before
                    // loadStartMillis gives ageMillis 90,000,000, which is stale; a timestamp
                    // after loadStartMillis gives a negative age, which is also stale.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // too old for the given max age
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be reported apart from other errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; the new loader replaces the field, so
     * a later cancel targets this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                // Reached only when save returned without throwing.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; a null filename or playlist ID
     * leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
