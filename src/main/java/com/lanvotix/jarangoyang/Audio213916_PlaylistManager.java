/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start it with LOAD, EXPAND or SAVE
 * intents. LOAD reads a playlist file, EXPAND adds tracks from string-array resources to the
 * playlist held in the static current slot, and SAVE writes that slot to a file. Each step is
 * recorded both in a volatile field and in shared preferences, so the static status queries work
 * from any context. A CANCEL intent is acted on as soon as it arrives, by flagging the loader and
 * expander that the worker thread checks.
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

public class Audio213916_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance. broadcastError and onDestroy read it, while other
     * components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each load or save. It is volatile because the worker thread assigns it while
     * onStartCommand and onDestroy, on the main thread, mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Process-wide slot shared by all service instances. LOAD and EXPAND fill it on success, and
     * EXPAND and SAVE read from it.
     */
    private static Playlist currentPlaylist;

    public Audio213916_PlaylistManager() {
        super("Audio213916_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.lanvotix.jarangoyang.Audio213916.PlaylistManager.";
    }

    public static final String EXTRA_STATUS = "com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME = "com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.lanvotix.jarangoyang.Audio213916.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * One day in milliseconds. It is the LOAD age limit only when the intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    // These intents manage state
    public static final String LOAD = Audio213916_PlaylistManager.getActionPrefix() + "action.LOAD";

    public static final String EXPAND = Audio213916_PlaylistManager.getActionPrefix() + "action.EXPAND";

    public static final String SAVE = Audio213916_PlaylistManager.getActionPrefix() + "action.SAVE";

    public static final String CANCEL = Audio213916_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // These intents are broadcast on success/failure
    public static final String PLAYLIST_LOADED = Audio213916_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED = Audio213916_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED = Audio213916_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED = Audio213916_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String ERROR = Audio213916_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    static void setCurrentPlaylist(Playlist value) {
        Audio213916_PlaylistManager.currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return Audio213916_PlaylistManager.currentPlaylist;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio213916_PlaylistManager.LOAD,
                null, context, Audio213916_PlaylistManager.class);
        intent.putExtra(Audio213916_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio213916_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds no file, cannot read it, or finds it
     * too old. Every null case except cancel and loader failure also records its own status; in
     * those two the status stays LOADING as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Age is measured from before the load starts. Example: a start of 1,000,000 and a
                // file timestamp of 900,000 give an age of 100,000, which passes a limit of
                // 86,400,000.
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return result;
                }
                long lastModified = this.loader.timestamp;
                long age = startTime - lastModified;
                // A limit of 0 or less skips the check. A negative age means the timestamp is
                // later than the start time, and it is treated as stale like an over-limit age.
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) { // Old or corrupt
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                result = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status has been written yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String value = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(value);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops unfinished worker-thread work when the service is destroyed. The loader is marked
     * cancelled only while it is loading or saving, and the expander only while it is running or
     * pending.
     */
    @Override
    public void onDestroy() {
        // Don't cancel saving if we are processing the save intent
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null
            && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null
            && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind earlier requests. The intent is still passed on to onHandleIntent, where
     * CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio213916_PlaylistManager.CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one intent at a time on the worker thread. Every action except CANCEL ends with a
     * status write and at least one local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio213916_PlaylistManager.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio213916_PlaylistManager.EXTRA_FILENAME);
                // A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS; createLoadIntent always
                // sends 0.
                long maxAgeMillis = intent.getLongExtra(Audio213916_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio213916_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // through ERROR even when a playlist came back.
                    if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())
                        ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audio213916_PlaylistManager.PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(Audio213916_PlaylistManager.EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(Audio213916_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                    }
                    else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio213916_PlaylistManager.PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static slot is set before broadcasting, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        Audio213916_PlaylistManager.setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(Audio213916_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audio213916_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (Audio213916_PlaylistManager.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist resultPlaylist = null;
                String playlistId = "";

                Playlist playlist = Audio213916_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids default to 0. Each must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an unknown id.
                    int fileNamesResId = intent.getIntExtra(Audio213916_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio213916_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio213916_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio213916_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(Audio213916_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(Audio213916_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        if (playlist != null)
                            broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(fileNamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expander takes the owner, directory, mode, key and extra
                                    // of the current playlist, so the built playlist keeps them.
                                    this.expander.ownerClass = playlist.ownerClass;
                                    this.expander.fileDir = playlist.fileDir;
                                    this.expander.mode = playlist.mode;
                                    this.expander.ownerKey = playlist.ownerKey;
                                    this.expander.extra = playlist.extra;

                                    resultPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy wins over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified and the static slot replaced before the
                        // EXPANDED broadcast. Any save happens after that broadcast.
                        AudioService.onPlaylistExpanded(resultPlaylist);

                        if (resultPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio213916_PlaylistManager.PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio213916_PlaylistManager.setCurrentPlaylist(resultPlaylist);
                            expandedIntent.putExtra(Audio213916_PlaylistManager.EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(resultPlaylist, savePlaylistFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (Audio213916_PlaylistManager.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(Audio213916_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever is in the static slot; a null playlist there ends in
                // ERROR_SAVING.
                savePlaylist(Audio213916_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (Audio213916_PlaylistManager.CANCEL.equals(action)) {
                // No-op
            }
        }
    }

    /**
     * Writes the playlist through a fresh loader and broadcasts PLAYLIST_SAVED. A null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING with the filename attached.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the EXPAND path calls this directly while the status is
            // EXPANDED. onDestroy relies on SAVING to leave the write running.
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(Audio213916_PlaylistManager.PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(Audio213916_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the failure status first. Filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio213916_PlaylistManager.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio213916_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null)
            errorIntent.putExtra(Audio213916_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(Audio213916_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(errorIntent);
    }
}
