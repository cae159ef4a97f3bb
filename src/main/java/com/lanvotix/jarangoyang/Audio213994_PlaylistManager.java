/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. A LOAD reads a stored playlist and
 * checks its age. An EXPAND builds a larger playlist from the current one plus string-array
 * resources. A SAVE writes the current playlist to a file. The current playlist lives in a static
 * field that callers reach through static accessors, and each step writes a PlaylistStatus into
 * shared preferences so other components can ask whether work is under way; a CANCEL request is
 * seen on the main thread and flags the running loader or expander.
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

/**
 * Requests arrive as intents carrying one of the action names below; results go out under the
 * broadcast names, with extras keyed by the extra names.
 */
public class Audio213994_PlaylistManager extends IntentService {
    
    /**
     * Shared-preferences file that holds only the persisted status, under the STATUS key.
     */
    private static final String PREFS_NAME = "com.lanvotix.jarangoyang.Audio213994.PlaylistManager";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.lanvotix.jarangoyang.Audio213994.PlaylistManager.action.";
    
    static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.lanvotix.jarangoyang.Audio213994.PlaylistManager.broadcast.";
    
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    
    /**
     * Extra keys use a prefix without the Audio213994 part, unlike actions and broadcasts, so
     * senders and receivers must use these constants rather than build the strings.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.lanvotix.jarangoyang.PlaylistManager.extra.";
    
    static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand request also carries a filename that is not empty.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Zero or a negative value turns off the age check in load; a LOAD intent without this extra
     * gets one day.
     */
    static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name at the moment a not-loaded or error broadcast is sent.
     */
    static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader = null;
    private volatile Playlist.PlaylistExpander mExpander = null;
    
    private LocalBroadcastManager mBroadcastManager = null;
    /**
     * Static, so the current playlist outlives this service instance and is what
     * getCurrentPlaylist returns; load and expand replace it on success, and SAVE writes it.
     */
    private static Playlist mPlaylist = null;
    
    /**
     * In-memory copy of the last status, kept in step with the persisted one by updateStatus.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets this, it stays true for the rest of this service instance, so
     * later LOAD and EXPAND requests queued to the same instance are reported as cancelled.
     */
    private volatile boolean mCancelled = false;
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text must be a PlaylistStatus
     * constant name, as updateStatus writes, because valueOf throws on any other string.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    /**
     * Sets the max age to 0, which disables the staleness check, so a load started this way
     * accepts a file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio213994_PlaylistManager.class);
        i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        i.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns a prefix shared by the action and broadcast names but not by the extra keys.
     */
    public static String getActionPrefix() {
        return "com.lanvotix.jarangoyang.Audio213994.PlaylistManager.";
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last step recorded by any
     * instance, not whether the service is running now.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
        return mPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist p) {
        mPlaylist = p;
    }
    
    public Audio213994_PlaylistManager() {
        super("Audio213994_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
     * load or expand is still running on the worker thread, instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                
                // Flags the active loader through its state field and the expander through
                // cancel(); onHandleIntent checks these flags after the work returns.
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // Stops the service, and onDestroy then cancels anything still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String filename;
            
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Defaults to one day when the intent has no max-age extra.
                final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A null or empty filename is reported as ERROR_LOADING. The filename extra is
                // added to the error broadcast only when it is not null.
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = load(filename, maxAge);
                    
                    // Cancellation wins over any result. If any cancel flag was raised during the
                    // load, even a loaded playlist is dropped and reported as CANCELLED_LOADING.
                    if (mCancelled || ((mLoader != null) && mLoader.isCancelled()) || ((mExpander != null) && mExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistIntent = new Intent();
                                playlistIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist becomes current before the broadcast, so
                                // receivers can fetch it with getCurrentPlaylist and match it by
                                // the id extra.
                                mPlaylist = playlist;
                                playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                                playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                                mBroadcastManager.sendBroadcast(playlistIntent);
                            }
                            // Returns without a further status update, leaving the FRESH status
                            // that load set.
                            return;
                        }
                        
                        // Reached when load returned null. The status extra gives the reason:
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                        // reported failure without an exception.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, mStatus.name());
                        notLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on the current playlist; an EXPAND with no current playlist fails at once
                // with ERROR_EXPANDING and no id extra.
                Playlist playlist = mPlaylist;
                
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four array ids are needed. A missing extra gives 0, which is never a
                    // valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Saving is turned off for an empty filename. A null filename keeps the
                    // extra's value and then fails in save with ERROR_SAVING.
                    final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // A cancel seen before expanding starts skips the resource reads entirely.
                    if (mCancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources r = getResources();
                        
                        if (r != null) {
                            // The expander is given the source playlist's id and title.
                            mExpander = new Playlist.PlaylistExpander(this, playlist.id, playlist.title);
                            
                            if (mExpander != null) {
                                final String[] items = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] types = r.getStringArray(trackTypesResId);
                                // Copies the source metadata so the expanded playlist keeps its
                                // author, description, version and image.
                                mExpander.ownerClass = playlist.ownerClass;
                                mExpander.author = playlist.author;
                                mExpander.description = playlist.description;
                                mExpander.version = playlist.version;
                                mExpander.image = playlist.image;
                                expandedPlaylist = mExpander.addTracks(items, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that arrives during addTracks or build
                    // reports CANCELLED_EXPANDING even when a playlist was produced.
                    if ((mExpander != null) && mExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then the expanded playlist replaces the
                        // current one and EXPANDED is broadcast. Any save comes last, so a save
                        // failure does not undo the expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(playlistIntent);
                        }
                        if (save) {
                            save(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current. save sets SAVING again and reports a
                // null playlist or a missing filename as ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                save(mPlaylist, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
                ;
            }
        }
    }
    
    /**
     * While the status is SAVING, the loader is left alone, so destroying the service during a
     * save does not flag the write as cancelled. A load in progress at other times is cancelled.
     */
    @Override
    public void onDestroy() {
        if (mStatus != PlaylistStatus.SAVING) {
            if ((mLoader != null) && (mLoader.isLoading() || mLoader.isSaving())) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((mExpander != null) && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Returns a playlist only when the file was read without cancel or failure and is fresh
     * enough; every other path returns null with the reason left in the status. The loader is kept
     * in mLoader so CANCEL and onDestroy can reach it.
     */
    private Playlist load(final String filename, final long maxAge) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistLoader();
        
        if (mLoader != null) {
            try {
                // The clock is read before the file is loaded, so the load time does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                mLoader.load(this, filename);
                
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    final long interval = now - mLoader.timestamp;
                    
                    // Example: with the one-day default of 86,400,000 ms and a file stamped two
                    // days ago, the interval is 172,800,000, above maxAge, so the status becomes
                    // STALE and nothing is returned. A negative interval, meaning a timestamp
                    // later than now, is also stale.
                    if ((maxAge > 0) && ((interval < 0) || (interval > maxAge))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the load before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new loader held in mLoader, so CANCEL and onDestroy see the saving
     * loader. Success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void save(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.PlaylistLoader(playlist);
            
            if (mLoader != null) {
                try {
                    mLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    final Intent playlistIntent = new Intent();
                    playlistIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    mBroadcastManager.sendBroadcast(playlistIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Writes the status with commit, which stores it before returning, so a readStatus call right
     * after, from any component, sees the new value.
     */
    private void updateStatus(final PlaylistStatus status) {
        mStatus = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
        editor.commit();
    }
    
    /**
     * Every error broadcast carries the current status name. The filename and playlist id extras
     * are added only when they are not null, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent playlistIntent = new Intent();
        playlistIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, mStatus.name());
        
        if (filename != null) {
            playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(playlistIntent);
    }
}
