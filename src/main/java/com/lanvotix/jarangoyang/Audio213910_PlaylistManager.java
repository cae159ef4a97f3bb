/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a status both in a
 * volatile field and in private shared preferences, where the static readStatus helpers let other
 * components query it without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save take as their input, so one of those must set it
 * first. Cancel requests are acted on in onStartCommand by flagging the loader and expander of the
 * running job, and loaded or expanded results are also handed to AudioService.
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

public class Audio213910_PlaylistManager extends IntentService
{
  /**
   * The action and broadcast names below begin with this prefix; the extra keys use a different
   * one.
   */
  private static final String PREFIX =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.";
  public static final String getPrefix() {return PREFIX;}

  /**
   * Preferences file that, in this code, holds only the KEY_STATUS entry written by setStatus.
   */
  private static final String PREFS_NAME =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager";

  private static final String ACTION_LOAD =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.action.CANCEL";

  /**
   * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
   * this process get it.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    "com.lanvotix.jarangoyang.Audio213910.PlaylistManager.broadcast.ERROR";

  /**
   * FILENAME, STATUS and PLAYLIST_ID are used on both request intents and outgoing broadcasts.
   */
  private static final String EXTRA_FILENAME =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * 24 × 60 × 60 × 1000 = 86400000 ms, one day; used only when a load intent carries no max-age
   * extra.
   */
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

  /**
   * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
   * check in loadPlaylist, so any successfully read file is accepted.
   */
  static Intent createLoadIntent(final Context  context,
                                 final String   playlistName)
  {
    final Intent load = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Audio213910_PlaylistManager.class);

    load.putExtra(EXTRA_FILENAME, playlistName);
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return load;
  }

  /**
   * Static so it outlives the service instance; set by a successful load or expand and read by
   * expand and save.
   */
  private static Playlist currentPlaylist;
  static Playlist getCurrentPlaylist() {return currentPlaylist;}
  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The loader and expander of the running job, kept in fields so onStartCommand and onDestroy on
   * the main thread can cancel them.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander builder;

  /**
   * Set on CANCEL and never cleared within this instance, so later loads and expands queued here
   * also report cancelled.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audio213910_PlaylistManager()
  {
    super("Audio213910_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast needs this manager; the service lifecycle runs onCreate before any
    // onHandleIntent call.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches a job still
    // running on the worker; the CANCEL intent is still queued by super and ignored in
    // onHandleIntent.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (storage != null) {storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
        if (builder != null) {builder.cancel();}
        // stopSelf() without a start id asks the service to stop even if other intents are still
        // queued; onDestroy then cancels what remains.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A loader is cancelled only when the status is not SAVING, so a save in progress is left to
    // finish; the expander is cancelled whenever it is pending or running.
    if (status != PlaylistStatus.SAVING)
    {
      if (storage != null)
      {
        if (storage.isLoading() || storage.isSaving())
        {
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (builder != null)
    {
      if (builder.isPending() || builder.isRunning())
      {
        builder.cancel();
      }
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
        setStatus(PlaylistStatus.LOADING);
        final String playlistName =
          intent.getStringExtra(EXTRA_FILENAME);
        final long maxPlaylistAgeMillisecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                              MAX_PLAYLIST_AGE_MILLISECS);

        Playlist playlist = null;
        // A missing or empty name fails at once with ERROR_LOADING and an error broadcast.
        if ((playlistName == null) || ("".equals(playlistName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistName, null);
          return;
        }
        else
        {
          playlist = loadPlaylist(playlistName, maxPlaylistAgeMillisecs);
          // Cancellation is checked after the load returns and overrides whatever status
          // loadPlaylist set, even if a playlist came back.
          if (cancelled ||
              ((storage != null) && ((storage.isCancelled()))) ||
              ((builder != null) && (builder.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistName, null);
            return;
          }
        }
        // A null result without cancellation carries the status loadPlaylist left behind (STALE,
        // NOT_FOUND, ERROR_LOADING or still LOADING), so receivers can tell the cause.
        if (playlist == null)
        {
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, playlistName);
          broadcastManager.sendBroadcast(broadcast);
        }
        else
        {
          if (playlist != null)
          {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast goes out, so receivers can read it
            // through getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, playlistName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        boolean doSave  = false;
        Playlist  result = null;
        // The static field is read once; every later step of this expand uses this copy.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          final String playlistId = sourcePlaylist.id;
          // Each resource id defaults to 0 when its extra is absent and is passed straight to
          // getStringArray.
          final int filesResID =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResID =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResID =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a filename that is not empty; a null filename passes this
          // test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(filename)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                     false))
          {
            doSave = true;
          }
          // Checks cancellation before any expanding work starts.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            final Resources res = getResources();
            if (res != null)
            {
              builder =
                new Playlist.PlaylistExpander(this, sourcePlaylist.id,
                                              sourcePlaylist.title);
              if (builder != null)
              {
                final String[] files =
                  res.getStringArray(filesResID);
                final String[] titles =
                  res.getStringArray(titlesResID);
                final String[] descriptions =
                  res.getStringArray(descriptionsResID);
                final String[] trackTypes =
                  res.getStringArray(trackTypesResID);

                // Uses one local reference for both configuring and building, since the volatile
                // field is also read on the main thread.
                final Playlist.PlaylistExpander expander = builder;
                expander.ownerClass = sourcePlaylist.ownerClass;
                expander.description = sourcePlaylist.description;
                expander.author = sourcePlaylist.author;
                expander.category = sourcePlaylist.category;
                expander.version = sourcePlaylist.version;
                // The metadata copied above keeps the result matching the source playlist; the
                // four parallel arrays become its tracks.
                result = expander.addTracks(files,
                                         titles,
                                         descriptions,
                                         trackTypes)
                                 .build();
              }
            }
          }
          // The expander can be cancelled from the main thread during build, and a cancellation
          // wins over any result.
          if ((builder != null) && (builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (result != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is notified with the expanded result, before currentPlaylist is
            // switched to it.
            AudioService.onPlaylistExpanded(result);

            if (result != null)
            {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = result;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            // The save runs after the expanded broadcast, so receivers see EXPANDED before the
            // status moves on to SAVING and SAVED.
            if (doSave)
            {
              savePlaylist(result, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever currentPlaylist holds; a null playlist or empty name ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
                     intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns null on cancellation, failure, staleness, a missing file or an IO error; the loader is
   * kept in storage so a cancel can reach it mid-load.
   */
  private Playlist loadPlaylist(final String playlistName,
                                final long maxPlaylistAgeMillisecs)
  {
    Playlist result = null;
    storage = new Playlist.PlaylistLoader();
    if (storage != null)
    {
      try
      {
        // Taken before load so the age is measured from the start of the request, not from the end
        // of a slow read.
        final long startTime = System.currentTimeMillis();
        storage.load(this, playlistName);
        if (storage.isCancelled() || storage.hasFailed())
        {
          // loader was cancelled or failed
          return result;
        }

        // Example: max 86400000, start 200000000, timestamp 100000000 gives an age of 100000000 >
        // max, so STALE; a timestamp after startTime gives a negative age and is stale too; a max
        // of 0 skips the check.
        final long fileAgeMillisecs = startTime - storage.timestamp;

        if ((maxPlaylistAgeMillisecs > 0) &&
            ((fileAgeMillisecs < 0) ||
             (fileAgeMillisecs > maxPlaylistAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return result;
        }

        result = storage.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist here, before the caller stores it in currentPlaylist.
        AudioService.onPlaylistLoaded(result);
      }
      catch (final FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // The new loader wraps the playlist and replaces storage, so a cancel during the save
      // reaches it; onDestroy leaves it alone while the status is SAVING.
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null) return;
      try
      {
        storage.save(this, filename);
        // SAVED is set only after save returns without an IOException.
        setStatus(PlaylistStatus.SAVED);

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      }
      catch (final IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns;
   * callers must set the status before broadcastError, which reads it.
   */
  private void setStatus(final PlaylistStatus newStatus)
  {
    status = newStatus;
    final SharedPreferences sp =
      getSharedPreferences(PREFS_NAME,
                           MODE_PRIVATE);
    if (sp != null)
    {
      final SharedPreferences.Editor spEdit = sp.edit();
      if (spEdit != null)
      {
        spEdit.putString(KEY_STATUS, newStatus.name());
        spEdit.commit();
      }
    }
  }

  /**
   * Sends the current status with whichever of filename and playlist id are not null.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private static final String KEY_STATUS = "STATUS";
  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored string names no constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp =
      context.getSharedPreferences(PREFS_NAME,
                                   Context.MODE_PRIVATE);
    if (sp != null)
    {
      if (sp.contains(KEY_STATUS))
      {
        result =
          PlaylistStatus.valueOf(
            sp.getString(KEY_STATUS,
                         PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  /**
   * This and the helpers below read the persisted status, so they work from any ContextWrapper
   * without a running service instance.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.SAVING) ||
            (currentStatus == PlaylistStatus.EXPANDING));
  }
  static boolean isExpanding(final ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  final static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.LOADING) ||
            (currentStatus == PlaylistStatus.EXPANDING));
  }
}
