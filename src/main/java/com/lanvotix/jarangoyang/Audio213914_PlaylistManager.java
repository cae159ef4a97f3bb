/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported twice: as a PlaylistStatus persisted in shared preferences, and as a
 * local broadcast. A successful load stores the file's playlist in the static currentPlaylist and
 * hands it to AudioService; expand builds a larger playlist from currentPlaylist plus string-array
 * resources and may then save it; save writes currentPlaylist to a file. Cancel requests act at
 * once in onStartCommand on the main thread by flagging the running loader or expander, so the
 * worker checks those flags after each step. Static helpers read the persisted status so other
 * components can query progress without a service instance.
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

public class Audio213914_PlaylistManager extends IntentService
{
    /**
     * Each ACTION_ and BROADCAST_ name starts with the string getActionPrefix returns; the EXTRA_
     * keys below use a shorter prefix without the Audio213914 segment.
     */
    public static final String ACTION_LOAD   		= "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND 		= "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   		= "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL 		= "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.action.CANCEL";

    /**
     * LOADED carries filename and playlist id, SAVED carries filename, EXPANDED carries playlist
     * id, NOT_LOADED carries status and filename, and ERROR carries status plus filename or id
     * when known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED		= "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED		    = "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR               = "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME                = "com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for ACTION_LOAD; when the extra is absent onHandleIntent uses one
     * day, and zero or less disables the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS       = "com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * All four resource ids must name string arrays for ACTION_EXPAND, since each is passed
     * straight to getStringArray and an absent id reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID            = "com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID           = "com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID             = "com.lanvotix.jarangoyang.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                  = "com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS"; 
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One preferences file holding a single key, the name of the last status set.
     */
    public static final String PREFS_NAME = "com.lanvotix.jarangoyang.Audio213914.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";
    
    public Audio213914_PlaylistManager()
    {
        super("Audio213914_PlaylistManager");

    }

    /**
     * Max age 0 means loads started through this intent skip the staleness check and accept a file
     * of any age.
     */
    static Intent createLoadIntent(Context ctx, String playlistFilename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio213914_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    	
    /**
     * Written by onStartCommand and onDestroy on the main thread while onHandleIntent reads them
     * on the worker thread, hence volatile. cancelled is never cleared, so once set, any later
     * load or expand this instance handles ends as cancelled.
     */
    private volatile boolean                        cancelled       = false;
    private volatile Playlist.PlaylistLoader        loader          = null;
    private volatile Playlist.PlaylistExpander      expander        = null;
    private volatile PlaylistStatus                 status          = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager                   broadcastManager;
    
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success,
     * while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Returns null on cancel, early failure, stale file, missing file or read error. The persisted
     * status tells these apart, except cancel/failure, which leave it as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load blocks
        // on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
        	try {
        		// Taken before load starts, so the file's age is measured from the request rather
        		// than from after a slow read.
        		final long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that reports cancelled or failed here yields null without touching
                // the status.
                if (loader.isCancelled() || loader.hasFailed()) {
                	return playlist;
                }
                
                // Check that the file isn't stale
                long playlistAge = loadStart - loader.timestamp;
                boolean stale = false;
                // maxAge 0 or less skips the check. A negative age means the timestamp is after
                // loadStart and counts as stale. Example: maxAge 86400000 and a file written 25 h
                // earlier gives 90000000, so it is stale.
                if (maxAge > 0L) {
                	if ((playlistAge < 0L) || (playlistAge > maxAge)) {
                		stale = true;
                	}
                }
                if (stale) {
                	setStatus(PlaylistStatus.STALE);
                	return null;
                }
                
                // Build the playlist
                playlist = loader.toPlaylist(this);
            	// FRESH is stored and AudioService notified before onHandleIntent checks for
            	// cancel, so a cancel arriving now still overwrites this with CANCELLED_LOADING.
            	setStatus(PlaylistStatus.FRESH);
            	
            	// Hand the loaded playlist to the audio service
            	AudioService.onPlaylistLoaded(playlist);
            	
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException is an IOException, so this catch must stay first to keep
        		// NOT_FOUND distinct from ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        		
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any context; with no stored key
     * it returns UNKNOWN, and the stored string must be a PlaylistStatus name or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            final String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    
    /**
     * Example: this prefix followed by action.LOAD equals ACTION_LOAD.
     */
    public static String getActionPrefix() { 
    	return "com.lanvotix.jarangoyang.Audio213914.PlaylistManager.";
	};
    
    /**
     * Lets other code set what EXPAND and SAVE work on without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
     * error broadcast carrying destFilename; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String destFilename)
    {
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
        
        if ((playlist != null) && (destFilename != null) && !"".equals(destFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand and onDestroy see the saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            
                try {
                    loader.save(this, destFilename);
                    // Broadcast BROADCAST_PLAYLIST_SAVED
                    status = PlaylistStatus.SAVED;
                    // Committed before the broadcast so receivers calling getStatus already see
                    // SAVED.
                    setStatus(status);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, destFilename);
                    broadcastManager.sendBroadcast(intent);
                    
                    return;
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        setStatus(status);
        broadcastError(destFilename, null);
    }

    /**
     * Updates the field and commits the name synchronously, so the stored value is on disk before
     * the caller sends its next broadcast.
     */
    private void setStatus(PlaylistStatus status_) 
    {
        status = status_;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the failing status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast BROADCAST_ERROR
        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report the last stored value even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper ctx) 
	{
        final PlaylistStatus managerStatus = getStatus(ctx);
        boolean isExpanding = (managerStatus == PlaylistStatus.EXPANDING) 
        					? true
        					: false;
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) 
	{
        final PlaylistStatus managerStatus = getStatus(ctx);
        boolean loadingOrExpanding = ((managerStatus == PlaylistStatus.LOADING) || (managerStatus == PlaylistStatus.EXPANDING))
                               	   ? true
                               	   : false;
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) 
	{
        final PlaylistStatus managerStatus = getStatus(ctx);
        boolean savingOrExpanding = ((managerStatus == PlaylistStatus.SAVING) || (managerStatus == PlaylistStatus.EXPANDING))
								  ? true
								  : false;
		return savingOrExpanding;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already in progress instead of waiting its turn; the cancel intent is still queued and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
	            if (expander != null) {
	                expander.cancel();
	            }
                // stopSelf() without a start id asks the service to stop regardless of other
                // pending start ids.
                stopSelf();
            }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a loading or saving loader is marked cancelled
        // only while status is not SAVING.
        if (status != PlaylistStatus.SAVING) {
	        if ((loader != null) && (loader.isLoading() || loader.isSaving()) ) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        // The expander is cancelled whether it is running or only pending.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Committed before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets a one-day limit; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                
                    // && binds tighter than ||, so each null check guards only its own flag, and
                    // any one of the three cancel signals turns even a successful load into
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    	return;
                	} 
                    
                    if (playlist != null) {
                        // Broadcast BROADCAST_PLAYLIST_LOADED and save the playlist as current playlist
                        if (playlist != null) {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Stored before the broadcast so receivers calling getCurrentPlaylist
                        	// get the new playlist.
                        	currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcast BROADCAST_PLAYLIST_LOADED
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
    	                // Broadcast BROADCAST_PLAYLIST_NOT_LOADED
    	                Intent intentPlaylistNotFound = new Intent();
    	                intentPlaylistNotFound.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	                intentPlaylistNotFound.addCategory(Intent.CATEGORY_DEFAULT);
    	                // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
    	                // LOADING after an early failure.
    	                intentPlaylistNotFound.putExtra(EXTRA_STATUS, status.name());
    	                intentPlaylistNotFound.putExtra(EXTRA_FILENAME, filename);
    	                // Broadcast BROADCAST_PLAYLIST_NOT_LOADED
    	                broadcastManager.sendBroadcast(intentPlaylistNotFound);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Stored even when currentPlaylist is null, and then replaced below by
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
	                final String playlistId = sourcePlaylist.id;
                    // Get the intent extras 
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: saveFilename "" with the flag true gives false, and "x" with the
                    // flag true gives true. A null filename passes the flag through, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(saveFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist playlist = null;
                    
                    // A cancel that arrived before this point skips building the expander
                    // entirely.
                    if (cancelled) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                        
                    } 
                    else if (sourcePlaylist != null)
                    {
                        // Do the expansion
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before the slow work so a cancel can reach it;
                            // the assignments below carry the source playlist's metadata into the
                            // result.
                            expander = new Playlist.PlaylistExpander(this, sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descriptions = resources.getStringArray(descriptionsResId);
	                            String[] types = resources.getStringArray(typesResId);
    							// Copy playlist info to new playlist
	                            expander.ownerClass = sourcePlaylist.ownerClass;
	                            expander.title = sourcePlaylist.title;
	                            expander.type = sourcePlaylist.type;
	                            expander.description = sourcePlaylist.description;
	                            expander.flags = sourcePlaylist.flags;
                            	playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked ahead of the result, so a cancel during build wins
                    // even if a playlist came back.
                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {
                        	Intent intentPlaylistExpanded = new Intent();
                        	intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Stored before the broadcast so receivers calling getCurrentPlaylist
                        	// get the expanded playlist.
                        	currentPlaylist = playlist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcast BROADCAST_PLAYLIST_EXPANDED
                            broadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }
                        // Runs after the EXPANDED broadcast, so listeners see EXPANDED followed by
                        // either SAVED or an ERROR broadcast with ERROR_SAVING.
                        if (saveAfterExpanding) {
                        	savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                } else {
                	// With no current playlist there is nothing to expand, and the error broadcast
                	// carries neither filename nor id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist stores SAVING again and treats a null currentPlaylist or filename
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } 
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
