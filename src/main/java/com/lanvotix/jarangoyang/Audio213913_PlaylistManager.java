/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. Results go to other components through the static currentPlaylist and through local
 * broadcasts whose actions start with ACTION_PREFIX. Every state change goes through setStatus,
 * which also writes the status name to shared preferences, so the static readStatus helpers can
 * see it from any context. Cancel intents are caught in onStartCommand on the main thread, which
 * sets cancelled and stops the current loader or expander. Expand and save both read
 * currentPlaylist, so a load or setCurrentPlaylist must have set it first.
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

public class Audio213913_PlaylistManager extends IntentService{
	
	// Action names for intents.
	private static final String ACTION_PREFIX = "com.lanvotix.jarangoyang.Audio213913.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extra names for intents.
	private static final String EXTRA_PREFIX = "com.lanvotix.jarangoyang.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent, the load handler uses one day; a value of 0 or less turns the age
	 * check off.
	 */
	static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	
	/**
	 * This is static, so it outlives each service instance. It is replaced only after a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * This is volatile because onDestroy reads it on the main thread while onHandleIntent writes
	 * it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * This is set on the main thread by onStartCommand and never cleared. Once a cancel arrives,
	 * any later load or expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * This holds the most recent loader, which savePlaylist also creates, so a cancel reaches
	 * whichever load or save started last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio213913_PlaylistManager() {
		super("Audio213913_PlaylistManager");
	}
	
	/**
	 * Creates an intent that loads the playlist from the given file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio213913_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// The value 0 is passed explicitly because an absent extra would default to a one-day
		// limit; 0 loads the file whatever its timestamp.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return loadIntent;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns a reference to the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * The ERROR broadcast carries the current status name, so callers must set the failure status
	 * before calling. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent statusIntent = new Intent();

		statusIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null){
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null){
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(statusIntent);
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. The status
	 * set here tells the caller why, except when the loader fails or cancels without throwing;
	 * then the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		
		Playlist playlist = null;
		long currentTime;
		long age;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null){
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.hasFailed() && !loader.isCancelled()){
					age = currentTime - loader.timestamp;					
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// currentTime, the age exceeds the limit and the result is STALE with a null
					// playlist. A timestamp later than currentTime gives a negative age, which is
					// also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * This reads the status persisted by the last setStatus call, not the live field, so it works
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = Audio213913_PlaylistManager.readStatus(context);
		return (
			status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING
		);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = Audio213913_PlaylistManager.readStatus(context);
		return (
			status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING
		);
	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = Audio213913_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String action;
		String filename;
		long maxAgeMillis;
		String playlistId;
		Playlist playlist = null;
		Playlist sourcePlaylist;
		
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		
		Intent statusIntent;
		Resources res;
		boolean saveAfterExpanding;
		
		if (intent != null){
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)){
				
				// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 
						DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)){
					
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A loader error leaves the playlist null, which is reported as
					// PLAYLIST_NOT_LOADED so the screen rebuilds the list. An expander left
					// cancelled by an earlier expand in this instance blocks the load.
					if (!cancelled 
						&& (loader == null 
							|| !loader.isCancelled()
						)
						&& (expander == null 
							|| !expander.isCancelled()
						)
					){
						
						if (playlist != null){

							if (playlist != null){
								statusIntent = new Intent();

								statusIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

								Audio213913_PlaylistManager.currentPlaylist = playlist;

								statusIntent.putExtra(EXTRA_FILENAME, filename);
								statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								localBroadcastManager.sendBroadcast(statusIntent);
							}
							
						}else{

							statusIntent = new Intent();

							statusIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure to the receiver: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the loader failed silently.
							statusIntent.putExtra(EXTRA_STATUS, status.name());

							statusIntent.putExtra(EXTRA_FILENAME, filename);

							localBroadcastManager.sendBroadcast(statusIntent);
						}
					}else{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			}else if (ACTION_EXPAND.equals(action)){
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Work on a snapshot of the current playlist.
				sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null){
					
					playlistId = sourcePlaylist.id;
					
					// All four array ids must be supplied. A missing extra reads as 0, which is
					// not a valid resource id, so getStringArray throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = false;
					
					// A null filename passes this check. If the save flag is set, savePlaylist
					// then rejects the null and reports ERROR_SAVING.
					if (!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					playlist = null;
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					
					}else if (sourcePlaylist != null){	
						res = getResources();
					
						if (res != null){

							expander = new Playlist.PlaylistExpander(
								this, sourcePlaylist.id,
								sourcePlaylist.title
							);
					
							if (expander != null){
								
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
				
								// These fields are copied from the source so the expanded playlist
								// keeps its owner, folder, root and sort order.
								expander.ownerClass = sourcePlaylist.ownerClass;
								expander.folderPath = sourcePlaylist.folderPath;
								expander.rootName = sourcePlaylist.rootName;
								expander.rootPath = sourcePlaylist.rootPath;
								expander.sortOrder = sourcePlaylist.sortOrder;

								// addTracks returns the expander itself, and build produces a new
								// Playlist; the source playlist is not replaced until the success
								// branch below.
								playlist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}						
					}
					
					// Cancellation is checked before the result, so a playlist built while a
					// cancel arrived is discarded.
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		
					}else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the new playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null){
							statusIntent = new Intent();

							statusIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio213913_PlaylistManager.currentPlaylist = playlist;

							statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(statusIntent);
						}
			
						if (saveAfterExpanding){
							// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
							// replacing EXPANDED.
							savePlaylist(playlist, filename);
						}
						
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}else if (ACTION_SAVE.equals(action)){
				
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			}else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Make sure any running tasks are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null 
			&& (loader.isLoading() || loader.isSaving())
		){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled. The cancel intent is still passed on to super and
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		String action;
		
		if (intent != null){
			action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)){
				
				cancelled = true;
				
				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null){
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A new loader wraps the playlist and replaces the loader field. Success broadcasts
	 * PLAYLIST_SAVED and returns early; invalid arguments or an IOException fall through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		Intent statusIntent;
		
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				statusIntent = new Intent();

				statusIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

				statusIntent.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(statusIntent);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	private void setStatus(PlaylistStatus status){
		
		this.status = status;
		
		// Also write the status to shared preferences so that it can be persisted across calls.
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		
		SharedPreferences.Editor editor = null;
		
		if (sharedPreferences != null){	
			editor = sharedPreferences.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows this call.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;

		sharedPreferences = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")){
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Replacing the playlist here changes what the next expand or save handled by the service
	 * works on.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
}
