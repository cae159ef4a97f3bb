/*
 * Runs playlist work on a background queue as an intent service. Load requests read a playlist
 * file, reject it if it is too old, and publish it as the shared current playlist. Expand requests
 * build a fuller playlist from resource string arrays and may save it. Save requests write the
 * current playlist to a file. Each outcome goes out as a local broadcast, and each status change
 * is kept in a volatile field and in private shared preferences, so static helpers can read it
 * from any context. Cancel intents are acted on in onStartCommand, before queueing, so they can
 * reach work already running.
 */
package com.lanvotix.jarangoyang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307849_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are built from this prefix; extras use the shorter EXTRA_PREFIX, so
     * action strings and extra keys never share a prefix.
     */
    private static final String ACTION_PREFIX =
        "com.lanvotix.jarangoyang.Audio307849" + ".PlaylistManager.";

    private static final String EXTRA_PREFIX =
        "com.lanvotix.jarangoyang.PlaylistManager.";

    /**
     * Name of the preferences file that setStatus writes and getStatus reads.
     */
    private static final String PREFS_NAME =
        "com.lanvotix.jarangoyang.Audio307849.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent falls back to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * This and the next three extras are string-array resource ids read by the expand branch, each
     * defaulting to 0 when absent.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Only honoured when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Key under which the enum name of the latest status is stored.
     */
    private static final String KEY_STATUS = "STATUS";

    public Audio307849_PlaylistManager() {
        super("Audio307849_PlaylistManager");
    }

    /**
     * The intent carries a max age of 0, so a load started from it is never reported as STALE,
     * whatever the file's timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            Audio307849_PlaylistManager.ACTION_LOAD, null, context, Audio307849_PlaylistManager.class);
        intent.putExtra(Audio307849_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio307849_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy for cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent and not cleared by any code here. Once set, every later load in this
     * instance ends as CANCELLED_LOADING, and every later expand stops before building.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every branch of onHandleIntent
        // broadcasts through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone. Otherwise a loader that is still
        // loading or saving is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isLoading() || this.loader.isSaving()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null &&
            (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here; the one-day default only applies to intents
                // built elsewhere without the extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or "" filename fails at once; for null, broadcastError leaves out the
                // filename extra.
                if (filename == null || "".equals(filename)) {       
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from the flag, the loader, or an expander left over
                    // from an earlier expand; any of them turns a finished load into
                    // CANCELLED_LOADING.
                    if (cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // With no cancel, a null result carries whatever status loadPlaylist set
                        // (STALE, NOT_FOUND or ERROR_LOADING), or LOADING if the loader failed
                        // without throwing. The status name is sent so receivers can tell these
                        // apart.
                        if (playlist == null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, this.status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(bcast);
                        }
                        else if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load; this
                            // broadcast carries no status extra.
                            currentPlaylist = playlist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(bcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING); 
                // Expanding works on the shared playlist, so a load, or setCurrentPlaylist, has to
                // run first or the request ends as ERROR_EXPANDING.
                final Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    final String playlistId = unexpanded.id;
                    // All four ids are passed straight to getStringArray, so callers must supply
                    // each of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the flag true, savePlaylist is then
                    // called with null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    // Checked before any resources are read, so a cancel that arrives earlier
                    // skips the build entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    }
                    else if (unexpanded != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it while addTracks runs.
                            this.expander = new Playlist.PlaylistExpander(this, unexpanded.id, unexpanded.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the loaded playlist, so the expanded one
                                // keeps its owner, description, image, author and version.
                                this.expander.ownerClass = unexpanded.ownerClass;
                                this.expander.description = unexpanded.description;
                                this.expander.image = unexpanded.image;
                                this.expander.author = unexpanded.author;
                                this.expander.version = unexpanded.version;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins even when build returned a playlist; that
                    // playlist is then discarded.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // AudioService is told before the broadcast goes out, and the shared
                        // playlist is swapped to the expanded one.
                        setStatus(PlaylistStatus.EXPANDED); 
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(bcast);
                        }
                        // The save runs after the expanded broadcast, so listeners see EXPANDED
                        // and then SAVING followed by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING); 
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No shared playlist exists, so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING); 
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null shared playlist makes savePlaylist report ERROR_SAVING.
                final Playlist unsaved = currentPlaylist;
                this.savePlaylist(
                    unsaved,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, even while onHandleIntent is busy with
     * an earlier one. This lets a cancel flag the running loader or expander and then stop the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call queues every intent, cancel included; a queued cancel reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Returns a playlist only when the load succeeded and passed the age check; every other path
     * returns null, with the outcome recorded in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request. Example: max age 86,400,000 ms and a timestamp 90,000,000 ms before now
                // gives an age above the limit, so the result is STALE.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed loader returns null without changing status; the caller
                // then reads the cancel or leftover status.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    playlist = null;
                }
                else {
                    // a non-positive max age disables the staleness check
                    final long ageMillis = now - this.loader.timestamp;
                    // A negative age means the timestamp lies after now, which is also treated as
                    // stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so this handler has to stay above the
                // IOException one, or the later catch would be unreachable and fail to compile.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * With a null playlist or a null or empty filename, status goes straight to ERROR_SAVING
     * without passing through SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING); 
            // Replacing the loader field lets onDestroy and a cancel see the save in progress.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // Reached only if save returns normally; an IOException leaves saved false,
                    // and other exceptions propagate.
                    saved = true;
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status name is always attached; the filename and id extras are added only when non-null,
     * so receivers have to check for them.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) 
            bcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) 
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(bcast);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this one sees the new
     * value. The stored value persists until the next call, even across process restarts.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String name = newStatus.name();
                editor.putString(KEY_STATUS, name);
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio307849_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Static, so it outlives each service instance; load and expand replace it, and the accessors
     * above expose it to other code.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for any
     * stored name that is not a constant of the enum.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = 
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            final String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike isLoading, LOADING is not included here; only SAVING and EXPANDING count.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
