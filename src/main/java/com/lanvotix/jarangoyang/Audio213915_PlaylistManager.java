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
 * <p>
 * An {@link IntentService} subclass for managing <code>Playlist</code>s. This
 * Service would be used for all operations involving local storage of
 * playlist data.
 * <p>
 * It is started for performing the following actions:
 * <ul>
 * <li>Load a <code>Playlist</code> from local storage
 * <li>Save the in-memory <code>Playlist</code> to local storage
 * <li>Expand a <code>Playlist</code> by adding tracks from resources to it.
 * <li>Check the status (LOADING, SAVING, EXPANDING) of the manager
 * <li>Cancel any ongoing operation from any of the three above
 * </ul>
 * 
 */
public class Audio213915_PlaylistManager extends IntentService {
	
	/**
	 * Action for starting this Service with the purpose of loading a 
	 * {@link Playlist} from local storage.
	 */
	private static final String ACTION_LOAD =
		"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.action.LOAD";
	
	/**
	 * Intent extra param for the name of the local file of the 
	 * <code>Playlist</code>. Also sent with the broadcasts.
	 */
	private static final String EXTRA_FILENAME =
		"com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra param for the age of the <code>Playlist</code> to load.
	 * If the age of the local file is more than the age specified by this
	 * param, then the local file is deemed to be stale and not loaded.
	 * If the value of this extra is 0 or less, then the local 
	 * file is loaded irrespective of its age. Used only for
	 * {@link #ACTION_LOAD}.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Action for starting this Service with the purpose of saving a
	 * {@link Playlist} to local storage.
	 */
	private static final String ACTION_SAVE =
		"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.action.SAVE";
	
	/**
	 * Intent extra param which determines if the Service should save the 
	 * expanded {@link Playlist} to local storage after it has finished 
	 * expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Action for starting this Service with the purpose of cancelling any
	 * ongoing operation, be it for {@link #ACTION_LOAD}, {@link #ACTION_SAVE}
	 * or {@link #ACTION_EXPAND}.
	 */
	private static final String ACTION_CANCEL =
		"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.action.CANCEL";
	
	/**
	 * Action for starting this Service with the purpose of expanding the
	 * current <code>Playlist</code> of this manager.
	 */
	private static final String ACTION_EXPAND =
		"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.action.EXPAND";
	
	/**
	 * Intent extra param for the resource ID of the string array of file names
	 * for this <code>Playlist</code>. Used only for {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent extra param for the resource ID of the string array of titles
	 * of this Playlist. Used only for {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent extra param for the resource ID of the string array of descriptions
	 * of this Playlist. Used only for {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Broadcast action for broadcasting the fact that the 
	 * <code>Playlist</code> has been loaded from a local file, and can be further operated
	 * upon.
	 * @see Playlist
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action for broadcasting the fact that the {@link Playlist} 
	 * could not be loaded from local file.
	 * @see Playlist
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action for broadcasting the fact that the {@link Playlist}
	 * was saved to local file, and can be re-loaded from there when needed.
	 * @see Playlist
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action for broadcasting the fact that the {@link Playlist}
	 * has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action for broadcasting an error which occurred 
	 * to the interested listeners.
	 */
	private static final String BROADCAST_ERROR =
			"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Broadcast Extra for the status of this manger. Useful when 
	 * the operation was unsuccessful.
	 */
	private static final String EXTRA_STATUS =
			"com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS";
	
	/**
	 * Broadcast Extra for the ID of the {@link Playlist} being worked on.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.lanvotix.jarangoyang.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PACKAGE_PREFIX = 
			"com.lanvotix.jarangoyang.Audio213915.PlaylistManager.";
	
	/**
	 * Name of the shared preferences in which the status is kept.
	 */
	private static final String PREFS_NAME = 
			"com.lanvotix.jarangoyang.Audio213915.PlaylistManager";
	
	/**
	 * A field to track the status of this manager.
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reference to the actual manager doing its job to load or save 
	 * a playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Reference to the actual manager doing its job to expand 
	 * the playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set once a cancel request has arrived.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reference to the current {@link Playlist} which is being 
	 * manipulated by this manager. Exposed to clients by making it static.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reference to the manager which handles broadcasting events of interest
	 * to the rest of the app.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio213915_PlaylistManager() {
		super("Audio213915_PlaylistManager");
	}
	
	/**
     * Builds the intent which starts this service to perform action
     * {@link #ACTION_LOAD} for the given file, without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 explicitly disables the age check; the one-day default in onHandleIntent
        // applies only when this extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio213915_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the {@link Playlist} from the given local file.
     * 
     * @return the loaded {@link Playlist}, or null if it was not loaded, 
     * 			was stale or the loading was cancelled.
     */
    private Playlist loadPlaylist(String localStorageFileName, long staleThreshold) {
    	Playlist playlist = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	if (playlistLoader == null) {
    		return playlist;
        }
        
        try {
        	// The first step is to try and load a playlist from local storage.
        	long startTime = System.currentTimeMillis();
        	playlistLoader.load(this, localStorageFileName);
        	
        	if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        		playlist = null;
        	} else {
        		// Age is measured from when loading began, so time spent reading is not counted.
        		// Example: threshold 86400000 (24 h), file written 25 h earlier gives 90000000 >
        		// threshold, so STALE.
        		long fileAge = startTime - playlistLoader.timestamp;
	        	// Check the staleThreshold against the age of the file
	        	if (staleThreshold > 0
	        			&& (fileAge < 0 || fileAge > staleThreshold)) {
	        		// The caller sees null and broadcasts NOT_LOADED carrying this STALE status.
	        		setStatus(PlaylistStatus.STALE);
	        		playlist = null;
	        	} else {
	        		// The age of the local storage is acceptable, so build it.
	        		playlist = playlistLoader.toPlaylist(this);
	            	// The loading was successful
	            	setStatus(PlaylistStatus.FRESH);
	            	
	            	// AudioService is told before currentPlaylist is replaced and before the
	            	// LOADED broadcast goes out.
	            	AudioService.onPlaylistLoaded(playlist);
	        	}
        	}
        	
        } catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	setStatus(PlaylistStatus.ERROR_LOADING); 
        	e.printStackTrace();
        }
        return playlist;
    }

	/**
	 * Reads the persisted status rather than the instance field, so callers outside this service
	 * can query it. Returns UNKNOWN when nothing was ever stored. valueOf throws if the stored
	 * name is no longer a PlaylistStatus constant, so renaming a constant breaks previously saved
	 * values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	
    	return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null playlist, null name or empty name is rejected with ERROR_SAVING and an error broadcast;
	 * nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String localStorageFileName) {
		
		if (playlist == null 
				|| localStorageFileName == null
				|| "".equals(localStorageFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localStorageFileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, localStorageFileName);
			// Status becomes SAVED before the broadcast so receivers checking getStatus see the
			// outcome.
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast an intent to let the listeners know that the saving has finished.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, localStorageFileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(localStorageFileName, null);
        }

	}

	/**
	 * Keeps the in-memory field and the shared preferences in step. commit() writes synchronously,
	 * so a following getStatus call from any context sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status field, so callers must call setStatus before
	 * this to report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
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
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Accessor method for the global <code>Playlist</code>
	 * which is the target of all the actions which this Service takes.
	 * 
	 * @return the current <code>Playlist</code>, or null if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading and as saving too, so isLoading and isSaving are both true
	 * during an expansion.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
    
    @Override 
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	/*
    	 * A SAVING operation in progress is left to play out till the end.
    	 */
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null) {
	    		if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
	    			// Cancel the loader which is still at work.
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
    		}
    	}
    	if (playlistExpander != null) {
    		if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        		playlistExpander.cancel();
        	}
    	}
    	super.onDestroy();
    }
	
	/**
	 * Runs on the single worker thread, one intent at a time. A CANCEL queued here would only
	 * arrive after the work it meant to stop, which is why cancelling happens in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            
	            // Retrieve the incoming parameters; the default maximum age is one day
	            final String localStorageFileName = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	            		DateUtils.DAY_IN_MILLIS);
	            
	            // A missing or empty file name fails at once with ERROR_LOADING, without creating
	            // a loader.
	            if (localStorageFileName == null || "".equals(localStorageFileName)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(localStorageFileName, null);
	    			return;
	    		}
	            
	            Playlist playlist = loadPlaylist(localStorageFileName, maxAge);
	            
	            // Since this is a blocking method, it may have been cancelled in the interim
	            if (cancelled 
	            		|| (playlistLoader != null && playlistLoader.isCancelled())
	            		|| (playlistExpander != null && playlistExpander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(localStorageFileName, null);
	        		return;
	            } 
	            
	            // EXTRA_STATUS tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND.
	            if (playlist == null) {
	            	Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, localStorageFileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
	            } else if (playlist != null) {
	            	// The loading was successful. Now to broadcast an intent.
	    			Intent loadedIntent = new Intent();
	    			// currentPlaylist is replaced before the broadcast is sent, so receivers
	    			// calling getCurrentPlaylist() get the loaded playlist.
	    			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Set the associated Playlist field as the "current" Playlist
	    			Audio213915_PlaylistManager.currentPlaylist = playlist;
	    			loadedIntent.putExtra(EXTRA_FILENAME, localStorageFileName);
	    			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			broadcastManager.sendBroadcast(loadedIntent);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	            // Retrieve the incoming parameters
	            final String localStorageFileName = intent.getStringExtra(EXTRA_FILENAME);
	            
	            // Saves whatever the static currentPlaylist holds now; if it is null, savePlaylist
	            // reports ERROR_SAVING.
	            savePlaylist(currentPlaylist, localStorageFileName);
	            
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand.
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// A local snapshot, so a setCurrentPlaylist call during the expansion cannot
	        	// change which playlist is read from here on.
	        	Playlist currentPlaylist = Audio213915_PlaylistManager.currentPlaylist;
	        	if (currentPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String currentPlaylistId = currentPlaylist.id;
	        	/*
	        	 * If the SAVE_AFTER_EXPANDING option is passed in, it is a hint to 
	        	 * this Service that it should save this expanded Playlist to local
	        	 * storage. The default for this is "false".
	        	 */
	        	String[] files;
	        	String[] titles;
	        	String[] descriptions;
	        	String[] trackTypes;
	        	Playlist playlist = null;
	        	boolean flagToSaveWhenDone = false;
	        	
	        	// Retrieval of parameters
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String localStorageFileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// An empty file name disables the later save; a null name does not, and the save
	        	// then fails in savePlaylist with ERROR_SAVING.
	        	flagToSaveWhenDone = ! "".equals(localStorageFileName) 
	        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	/*
	        	 * The Service may have been cancelled before the expansion starts.
	        	 */
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, currentPlaylist.id);
	        		return;
	        	} else if (currentPlaylist != null) {
		    		Resources res = getResources();
		    		if (res != null) {
		    			// The expander copies id and title, then description, language, category
		    			// and image, from the current playlist before tracks are added.
		    			playlistExpander = new Playlist.PlaylistExpander(
		    					this, currentPlaylist.id, currentPlaylist.title);
		    			if (playlistExpander != null) {
		    				files = res.getStringArray(filesResId);
			    			titles = res.getStringArray(titlesResId);
			    			descriptions = res.getStringArray(descriptionsResId);
			    			trackTypes = res.getStringArray(trackTypesResId);
		    				
		    				playlistExpander.ownerClass = currentPlaylist.ownerClass;
		    				playlistExpander.description = currentPlaylist.description;
		    				playlistExpander.language = currentPlaylist.language;
		    				playlistExpander.category = currentPlaylist.category;
		    				playlistExpander.image = currentPlaylist.image;
		    				
		    				playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
		    								.build();
		    			}
		    		}
	    		}
	        	// Since this is a blocking method, it may have been cancelled in the interim
	            if (playlistExpander != null && playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, currentPlaylistId);
	        		return;
	            }
	            if (playlist != null) {
	            	// Order matters: EXPANDED is stored, currentPlaylist is swapped for the
	            	// expanded one, the broadcast goes out, and only then is the optional save
	            	// run, so SAVED or ERROR_SAVING follows EXPANDED.
	            	setStatus(PlaylistStatus.EXPANDED);
	            	AudioService.onPlaylistExpanded(playlist);
	            	// Broadcast an intent to let the listeners know that the expansion has finished.
	    			Intent expandedIntent = new Intent();
	    			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			Audio213915_PlaylistManager.currentPlaylist = playlist;
	    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		broadcastManager.sendBroadcast(expandedIntent);
	        		// Since the last step succeeded, I can go ahead and save the playlist 
	        		// if requested.
	        		if (flagToSaveWhenDone) {
	        			savePlaylist(playlist, localStorageFileName);
	        		}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, currentPlaylistId);
	            }
	        }
	    }
	}
	
	/**
	 * Runs on the main thread before the intent reaches the worker queue, so a cancel takes effect
	 * while onHandleIntent is still busy. The running call is not interrupted; it stops only where
	 * it checks these flags. The CANCEL intent is still passed on and is ignored in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true; // Stop this thread
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf(); // Stop this Service itself even if the thread is running 
				// or is blocked somewhere.
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
