/*
 * IntentService that loads, expands and saves a Playlist on its worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome as a local broadcast. Each status change goes
 * both to a volatile field and to private SharedPreferences, so readStatus and its helpers can
 * check progress from other components. The latest loaded or expanded playlist is kept in the
 * static loadedPlaylist, which EXPAND and SAVE read, so a LOAD or setLoadedPlaylist must come
 * first. CANCEL is caught in onStartCommand on the main thread, where it sets the cancelled flag,
 * cancels the current loader and expander, and stops the service.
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

public class Audio213912_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * loader and expander hold the current job so the main thread can cancel it; each load or save
	 * replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single intent and a single service instance.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio213912_PlaylistManager() {
		super("Audio213912_PlaylistManager");
	}
	
	/**
	 * Max age 0 switches off the age check in loadPlaylist, so a stored file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.LOAD", null, context, Audio213912_PlaylistManager.class);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lanvotix.jarangoyang.Audio213912.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.lanvotix.jarangoyang.Audio213912.PlaylistManager.";
	}

	/**
	 * These helpers reflect whatever setStatus last committed, even when called from another
	 * component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress
		if ((status != PlaylistStatus.SAVING) &&
			 (loader != null) &&
			 (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A running or pending expansion is cancelled whatever the current status.
		if (expander != null &&
		    (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and passed the age
	 * check; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;

    	// Stored in the field before loading so onStartCommand and onDestroy can cancel it while
    	// it runs.
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {

    		try {
            	// The start time is taken before load so the age is measured from when loading
            	// began.
            	long startMillisecs = System.currentTimeMillis();

            	loader.load(this, filename);

            	if (!loader.isCancelled() && !loader.hasFailed()) {

            		// Example: with a max age of 86,400,000 (one day) and a timestamp two days
            		// before the start, ageMillis is 172,800,000, which is over the limit, so the
            		// result is STALE; a timestamp after the start gives a negative age, which is
            		// also STALE.
            		long ageMillis = startMillisecs - loader.timestamp;

            		if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) { // too old
            			setStatus(PlaylistStatus.STALE);
            		} else {
            			// Only a fresh playlist is converted and handed to AudioService; a stale
            			// one returns null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
            			// status STALE.
            			playlist = loader.toPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			AudioService.onPlaylistLoaded(playlist);
            		}
            	}
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException has to be caught before its superclass IOException, or
        		// this branch would be unreachable and fail to compile.
        		setStatus(PlaylistStatus.NOT_FOUND);

        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
    	return playlist;
    }
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Sets ERROR_SAVING and broadcasts ERROR when the playlist is null, the filename is null or
	 * empty, or save throws IOException; otherwise it broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	Intent intent;
    	
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);

    	// Replacing loader lets a CANCEL reach the save, but onDestroy leaves the loader running
    	// while status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	
    	if (loader != null) {

    		try {
    			loader.save(this, filename);
    			
    			setStatus(PlaylistStatus.SAVED);
    			
    			intent = new Intent();
    			intent.setAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", filename);
    			broadcastManager.sendBroadcast(intent);

    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
    	}
    }
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.lanvotix.jarangoyang.Audio213912.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;

		// A null intent is ignored.
		if (intent != null) {
			action = intent.getAction();
		} else {
			return;
		}

		if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is set before the filename is checked, so each exit below overwrites it or
			// reports it.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME");
			// The default is one day when the extra is absent; createLoadIntent always sends 0.
			long maxAgeMillis = intent.getLongExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			Playlist playlist = null;

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation takes priority: even a successfully loaded playlist is dropped and
			// reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					intent = new Intent();
					intent.setAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is set before the broadcast so receivers can fetch it with
					// getLoadedPlaylist.
					loadedPlaylist = playlist;
					intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", filename);
					intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent);
				}
			} else {
				// The STATUS extra tells receivers why the load failed: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader failed.
				intent = new Intent();
				intent.setAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS", status.name());
				intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			}

		} else if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.EXPAND".equals(action)) {
			int filesResId;
			int titlesResId;
			int descsResId;
			int trackTypesResId;
			boolean saveAfterExpand = false;
			String filename;
			Playlist expandedPlaylist = null;
			Playlist playlist;
			Resources res;
			String[] filenames;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;

			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND builds on whatever LOAD or setLoadedPlaylist last stored; with nothing stored
			// it ends at once as ERROR_EXPANDING.
			playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;

			// Each resource id defaults to 0 when its extra is absent, and getStringArray throws
			// Resources.NotFoundException for an id that names no array.
			filesResId      = intent.getIntExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId     = intent.getIntExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID", 0);
			descsResId      = intent.getIntExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename        = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME");

			// A null filename passes this test; savePlaylist later rejects it with ERROR_SAVING.
			if (!"".equals(filename) &&
				intent.getBooleanExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {

				saveAfterExpand = true;
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				res = getResources();
				if (res != null) {
					// Stored in the field before tracks are added so a CANCEL on the main thread
					// can stop it mid-build.
					expander = new Playlist.PlaylistExpander(
							this, playlist.id,
							playlist.title);
					if (expander != null) {
						filenames   = res.getStringArray(filesResId);
						titles      = res.getStringArray(titlesResId);
						descriptions= res.getStringArray(descsResId);
						trackTypes  = res.getStringArray(trackTypesResId);

						// Carries the source playlist's metadata over to the expander before the
						// tracks are added.
						expander.ownerClass = playlist.ownerClass;
						expander.author = playlist.author;
						expander.info = playlist.info;
						expander.annotation = playlist.annotation;
						expander.image = playlist.image;

						expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after the build so a cancel during addTracks throws away the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					intent = new Intent();
					intent.setAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing loadedPlaylist means a later SAVE or EXPAND works on the expanded
					// playlist.
					loadedPlaylist = expandedPlaylist;
					intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent);
				}

				// The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or ERROR.
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.SAVE".equals(action)) {
			String filename;

			setStatus(PlaylistStatus.SAVING);

			filename = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME");

			// SAVE writes whatever loadedPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);

		} else if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.CANCEL".equals(action)) {
			; // handled in onStartCommand
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;

		if (intent != null) {
			action = intent.getAction();

			if ("com.lanvotix.jarangoyang.Audio213912.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks on
				// loader and expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


}
