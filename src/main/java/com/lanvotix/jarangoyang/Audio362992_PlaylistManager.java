/*
 * Runs playlist load, expand and save requests as an IntentService, handling queued intents one at
 * a time on a worker thread and reporting each outcome through LocalBroadcastManager broadcasts.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can check progress through the static helpers built on readStatus. The loaded
 * or expanded playlist is kept in a static field that outlives service instances. EXPAND and SAVE
 * read that field, so a LOAD or a call to setCurrentPlaylist must come first. Cancel intents are
 * acted on in onStartCommand on the main thread, which flags the loader and expander that the
 * worker may be using.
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

public class Audio362992_PlaylistManager extends IntentService
{
  static final String ACTION_PREFIX = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.";
  /**
   * Name of the private SharedPreferences file that holds only the status string under
   * STATUS_STORAGE_KEY.
   */
  private static final String STORAGE_NAME = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager";
  private static final String STATUS_STORAGE_KEY = "STATUS";
  public static final String ACTION_LOAD = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.action.LOAD";
  public static final String EXTRA_PLAYLIST_FILENAME = "com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_EXPAND = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_SAVE = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.action.SAVE";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_CANCEL = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.action.CANCEL";
  public static final String BROADCAST_ERROR = "com.lanvotix.jarangoyang.Audio362992.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.lanvotix.jarangoyang.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Volatile because it is written on the worker thread in onHandleIntent and read on the main
   * thread in onDestroy. It also supplies the EXTRA_STATUS value for error broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set to true by a cancel intent in onStartCommand and checked by the worker between steps.
   * Nothing shown resets it, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by a new loader on every load and every save. onStartCommand and onDestroy may write
   * its state from the main thread to cancel I/O that is under way.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist survives the service stopping between intents. The EXPAND and SAVE
   * handlers read it, and LOAD, EXPAND and setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist = null;
  
  public Audio362992_PlaylistManager()
  {
    super("Audio362992_PlaylistManager");
  }

  /**
   * Sets the maximum age to 0L, which loadPlaylist treats as "accept any age". Without this extra,
   * onHandleIntent would fall back to a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio362992_PlaylistManager.class);
    intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent; 
  }

  /**
   * Returns the playlist only when the file loads and passes the age check; in every other case it
   * returns null. On STALE or an exception it records that status, but on a cancelled or failed
   * load it leaves the status unchanged. The caller works out which case happened from the status
   * and the cancel flags.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    PlaylistStatus errorStatusCode = null;
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null)
    {
      try
      {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the playlist's age.
        long currentTimeMillisecs = System.currentTimeMillis();
        playlistStore.load(this,filename);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
        {
          // Example: with maxAgeMillisecs = 86,400,000 (one day) and a timestamp 90,000,000 ms
          // old, the age exceeds the limit and the playlist is marked STALE. A timestamp in the
          // future gives a negative age, which is also treated as stale whenever a limit is set.
          long ageMillisecs = currentTimeMillisecs - playlistStore.timestamp;
          // If isn't stale, or a maximum age wasn't specified
          if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs))
          {
            playlist = playlistStore.toPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before the caller publishes it as
            // currentPlaylist and sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            updateStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        errorStatusCode = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatusCode = PlaylistStatus.ERROR_LOADING;
      }
      if (errorStatusCode != null)
      {
        updateStatus(errorStatusCode);
      }
    }
    return playlist;
  }


  /**
   * Read stored status.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // Access the package's SharedPreferences
    SharedPreferences storage = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    // UNKNOWN is returned when nothing has been stored yet. If the stored string is not an enum
    // constant name, valueOf throws IllegalArgumentException.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    if (storage != null && storage.contains(STATUS_STORAGE_KEY))
    {
      status = PlaylistStatus.valueOf(storage.getString(STATUS_STORAGE_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Stored status setter.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    // The field is set first, so a broadcastError call right after this sees the new status.
    status = newStatus;
    // Access the package's SharedPreferences
    SharedPreferences storage = getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    if (storage != null)
    {
      SharedPreferences.Editor editor = storage.edit();
      if (editor != null)
      {
        editor.putString(STATUS_STORAGE_KEY, newStatus.name());
        // commit writes synchronously, so readStatus calls from other components see the new
        // status as soon as this returns.
        editor.commit();
      }
    }
  }

  /**
   * Save playlist data 
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // Any early rejection here (null playlist, null or empty filename) or an IOException falls
    // through to the ERROR_SAVING path at the end. Only a successful save returns early.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      // Write the playlist data to disk
      updateStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore != null)
      {
        try
        {
          playlistStore.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
          broadcastManager.sendBroadcast(intent);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Broadcast an error
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The currently loaded playlist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Is a playlist being expanded?
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // These checks read the stored status, not the field, so they work from any component without
    // a service instance.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  
  /**
   * Is a playlist being loaded?
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as both loading and saving, because an expand may be followed by a save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  
  /**
   * Is a playlist being saved?
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager is created here, before any intent is handled, since every result path
    // sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Make sure any in-progress I/O goes down cleanly
    if (status != PlaylistStatus.SAVING && playlistStore != null)
    {
      if (playlistStore.isLoading() || playlistStore.isSaving())
      {
        playlistStore.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null)
    {
      if (playlistExpander.isPending() || playlistExpander.isRunning())
      {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Handles action requests sent to the intent queue.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored before the filename is checked, so observers see activity even for a
        // request that is then rejected.
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        // Defaults to one day
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename))
        {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked only after loadPlaylist returns, because onStartCommand may
          // set these flags on the main thread while loading runs.
          if (cancelled 
            || (playlistStore != null && playlistStore.isCancelled()) 
            || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          // This path covers a stale file, a missing file, an I/O error, and a loader that failed
          // without throwing. EXTRA_STATUS carries whatever status was last recorded, so receivers
          // can tell these cases apart.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        String playlistId = playlist.id;
        // All four resource ids must be real string-array ids. The default of 0 would make
        // getStringArray throw Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        // A null filename passes this test, because "".equals(null) is false. savePlaylist then
        // rejects it and reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled)
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            playlistExpander = new Playlist.PlaylistExpander(this, playlist.id, playlist.title);
            if (playlistExpander != null) // Will always be true
            {
              String[] filenames = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The metadata is copied from the current playlist, so the expanded playlist keeps
              // the same owner, author, description and image.
              playlistExpander.ownerClass = playlist.ownerClass;
              playlistExpander.title = playlist.title;
              playlistExpander.author = playlist.author;
              playlistExpander.description = playlist.description;
              playlistExpander.image = playlist.image;
              expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }
        // The expander can be cancelled from onStartCommand while addTracks or build is running,
        // so the result is discarded in that case.
        if (playlistExpander != null && playlistExpander.isCancelled())
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          updateStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces currentPlaylist before the broadcast, and a later
            // save writes this expanded version.
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding)
          {
            // The save happens after the EXPANDED broadcast, so receivers are told about the
            // expansion before the save result arrives.
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist records SAVING again and reports its own success or failure, including a
        // null currentPlaylist.
        updateStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Intent start handler; cancel requests are acted on here right away
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        // Tell any in-progress I/O to cancel as well
        if (playlistStore != null)
        {
          playlistStore.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        // Stop the service
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  // semi-constants
  public static String getActionPrefix() { return ACTION_PREFIX; }
  
  /**
   * Allow external setter for the current playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
}
