package com.lanvotix.jarangoyang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService tracks downloaded and incomplete download audio files
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener statusListener;

    private String currentFilename = "";
    LocalBroadcastManager broadcastManager;
    private long lastChangeTime, lastSaveTime;

    private int activeDownloads;
    private NotificationManager notificationManager;
    private Set<String> pendingDownloads; // Keep track of downloads requested by this instance
    /**
     * Deletions reported by the map become DELETED broadcasts on success and ERROR broadcasts with
     * a message on failure.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() { // Listening for cache deletions
        @Override public void onDelete(String key, String path, boolean success) {
            // When items are deleted, send a broadcast
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // Unable to delete cached file
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Every status change updates lastChangeTime, so any change makes the cache count as unsaved.
     * It is broadcast locally and passed to a bound client listener if one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // Record the change time, then broadcast the status change
            lastChangeTime = System.currentTimeMillis();
            // Update broadcast receivers
            Intent intent = new Intent();
            intent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lanvotix.jarangoyang.extra.STATUS", status.name());
            intent.putExtra("com.lanvotix.jarangoyang.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                // Notify any locally bound service binder
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    private AudioCacheLoaderReceiver loaderReceiver; // Listen for loader broadcasts
    private String loadingFilename; // If we are in the middle of a load request what is it
    private AudioCacheSaverReceiver saverReceiver; // Listen for saver broadcasts
    private String savingFilename; // If we are in the middle of a save request what is it
    /**
     * Holds "" when nothing is queued. Saver results start the queued file's load and then clear
     * it.
     */
    private String queuedFilename = ""; // If we are waiting to load or save a file which is it
    private AudioCacheUpdaterReceiver updaterReceiver; // Listen for updater broadcasts
    private FileDownloaderReceiver downloaderReceiver; // Listen for downloader broadcasts

    /*
     * Cache maps shared with the saver and loader by file name
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * The registry is static, so it is shared by every instance and by the loader and saver in the
     * same process. A null or empty key is ignored. A null cache removes the entry for that key.
     * The ConcurrentHashMap is created on first use.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(key, cache);
            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, when nothing has been registered yet, or when no map
     * has been registered under the key.
     */
    public static AudioCacheMap findCache(String key) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(key);
            }
        }

        return null;
    }

    /**
     * Checks if there was any updating of the cache since the last save request, and saves if
     * there were any
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCacheFile(currentFilename, cache);
        }
    }

    // Static cache checking as optimization so a loader doesn't get a filename which doesn't exist
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    private void saveCacheFile(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }

        // Only one save per file name is in flight. A second request for the same name is dropped
        // until a SAVED, CANCELLED or ERROR broadcast clears savingFilename.
        if (!fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered before the saver starts so the saver can fetch it with
            // findCache by the same file name. Starting the saver with an unregistered name would
            // give it no map to write.
            registerCache(fileName, cache);

            intent.putExtra("com.lanvotix.jarangoyang.extra.FILENAME", fileName);

            // The saver receiver acts only on broadcasts whose FILENAME equals this value, so it
            // must be set before the saver starts.
            savingFilename = fileName;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map is registered and the loader is
     * started to fill it. In that case the merge flag has no effect, and items in the previous map
     * are not carried over. If a map is already registered, it takes this service's listeners and,
     * when merge is true, absorbs the previous map's items.
     */
    private void switchToCache(String fileName, boolean merge) {
        // If there is already a map for this filename, use it
        AudioCacheMap switchCache = findCache(fileName);
        if (switchCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            // We are already tracking a cache with this filename, use that one and transition
            // any existing items
            switchCache.deleteListener = deleteListener;
            switchCache.statusListener = cacheStatusListener;
            if (merge && cache != null && switchCache != cache) {
                switchCache.mergeFrom(cache);
            }
            cache = switchCache;
        }
        // The LOADED broadcast is adopted only when its name equals currentFilename. The loader is
        // started asynchronously above, so this assignment always takes effect before that
        // broadcast can be handled.
        currentFilename = fileName;
    }

    /**
     * lastChangeTime is set on every status change and after each load. lastSaveTime is set only
     * when the expected save completes. Both start at 0, so a new instance reports no unsaved
     * changes until something changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused so that progress updates change the same
     * notification. The channel id "audio_cache" must match the channel created in onCreate.
     * setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        saveCacheFile(fileName, cache);
    }

    /**
     * The set is created on first use and set back to null when it empties. isPendingDownload
     * therefore treats null as "nothing pending".
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final void broadcastError() {
        // Update broadcast receivers
        Intent intent = new Intent();
        intent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvotix.jarangoyang.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Start the loader for the named cache file unless it is already being loaded
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanvotix.jarangoyang.extra.FILENAME", fileName);

            loadingFilename = fileName;
            startService(intent);
            if (fileName.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // From AudioCacheApi
    @Override public void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    // From AudioCacheApi
    @Override public void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Update file downloader broadcast receivers so they know there is new content
        // available in case they want to reload the player file
        Intent intent = new Intent();
        intent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanvotix.jarangoyang.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // From AudioCacheApi
    @Override public void setItemFlag(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    // From AudioCacheApi
    // Download the audio file requested with fromUri and store it in an appropriate location
    // If fromUri is already in the cache do not download, if overwrite is true download and replace
    // the local file
    @Override public boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay,
                                             PendingIntent autoplayIntent) {
        // A request for a URI already in flight from this instance returns true without starting a
        // second download or touching the counter.
        if (isPendingDownload(fromUri)) {
            // Already downloading this item
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                // Outside of tracking this item, it is possible that the cached file was deleted
                String cachePath = cache.getPath(fromUri);
                if (new File(cachePath).exists()) {
                    // Already cached and the file exists, set status to ready and return
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    // Send broadcast
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", fromUri);
                    intentBroadcast.putExtra("com.lanvotix.jarangoyang.extra.TO_PATH", cachePath);
                    broadcastManager.sendBroadcast(intentBroadcast);
                    // The download request is complete so return true
                    return true;
                }
            }

            // Check access to local storage
            if (CacheSettings.canUseStorage()) {
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // Make sure the cache directory exists
                new File(cache.getCacheDirectory()).mkdirs();
                // Set the TO_PATH value of the CacheItem
                String cacheFileName = cache.makeFileName(fromUri);
                cache.setFileName(fromUri, cacheFileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.ACCEPT_HEADER", "audio/*"); // Only want these sound mime types
                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, which lets receivers decide whether the
                // result belongs to the current cache file.
                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.OVERWRITE", overwrite);
                // Responses served as text/html are refused, so an HTML page is never stored as
                // audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.lanvotix.jarangoyang.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                activeDownloads ++;

                // The same notification id is reused by progress updates, so they replace this
                // notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);

                startService(downloadIntent);

                // Marks the request as owned by this instance, so its completion, cancellation or
                // error decrements activeDownloads.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Tell broadcast receivers that the cached file was deleted
        Intent intent = new Intent();
        intent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanvotix.jarangoyang.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // From AudioCacheApi
    // Start the loader to merge the named cache file into the current cache, unless the file
    // was marked as not found or is the current file
    @Override public void loadCache(String fileName) {
        if (fileName.length() > 0) {
            // Check if the filename is in the list of files which were not found
            boolean isMissing = false;

            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    isMissing = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!isMissing && !fileName.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lanvotix.jarangoyang.extra.FILENAME", fileName);
                intent.putExtra("com.lanvotix.jarangoyang.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastFileError(String fromUri, String message) {
        // Send an error broadcast with a message for the given file
        Intent intent = new Intent();
        intent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanvotix.jarangoyang.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // From AudioCacheApi
    // Call to tell us what file you want to work with at the moment so we can manage the file
    // cache for that filename
    @Override public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFilename)) {
                    // Nothing to do, we are already tracking the specified cache file
                    return;
                }

                boolean isReplace = false;
                if (currentFilename != null && currentFilename.length() > 0) {
                    isReplace = true;
                }
                if (!isReplace) {
                    // There isn't a cache loaded right now, so we need to load one
                    switchToCache(fileName, true);
                } else {
                    // An existing cache is loaded right now, save it before loading the new one
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);
                    switchToCache(fileName, false);
                }
            } else {
                // We don't have an existing loaded cache, load the new one and/or start the loader
                // if necessary to find any existing content to merge to the new cache
                switchToCache(fileName, false);
            }
        }
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // From AudioCacheApi
    @Override public boolean download(String fromUri) {
        // To make things easier for the caller we proxy requestDownload
        return requestDownload(fromUri, false, false, null);
    }

    // From AudioCacheApi
    // Cancel the download of the file if it is queued or downloading
    @Override public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED
                    || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                // Send the cancel request
                Intent intent = new Intent("com.lanvotix.jarangoyang.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanvotix.jarangoyang.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lanvotix.jarangoyang.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    // From AudioCacheApi
    // Delete the downloaded file from the local cache if it exists and update the CacheItem
    // however do not remove the CacheItem as the file can be downloaded again
    @Override public boolean deleteItem(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.canUseStorage()) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        if (deleted) {
                                            cache.setCached(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        );
                        fileDeleteTask.execute(path);

                        return true;
                    } else { // Otherwise track that the file has been deleted
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    // From AudioCacheApi
    // Get an item from the current cache with the provided fromUri key
    @Override public CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }

        // Callers always receive a CacheItem, never null, even when there is no cache.
        return CacheItem.empty();
    }

    // From AudioCacheApi
    // Checks if there is an item with this key in the current cache
    @Override public boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.containsItem(fromUri);
        }

        return false;
    }

    // From AudioCacheApi
    // Checks if the item is marked cached in the current cache map
    @Override public boolean isItemCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }

        return false;
    }

    // From AudioCacheApi
    // Returns the path for the file in local cache storage, or "" (empty string) if there is no cache
    @Override public String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }

        return "";
    }

    final void broadcastLoaded(String fileName) {
        // Update loader broadcast receivers so they know that loading has finished
        Intent intent = new Intent();
        intent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvotix.jarangoyang.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Update cancel broadcast receivers so they know that loading has been cancelled
        Intent intent = new Intent();
        intent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvotix.jarangoyang.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Service overrides
    @Override public IBinder onBind(Intent intent) {
        // Return an API implementation which wraps this instance
        return new LocalBinder(this);
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. LOW importance keeps the download
        // notification silent, and SECRET visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // If there is already an existing cache, verify it or create a new one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Register with the file downloader to track status as it changes
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.jarangoyang.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanvotix.jarangoyang.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanvotix.jarangoyang.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanvotix.jarangoyang.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvotix.jarangoyang.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register with the saver to track status when it completes
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.jarangoyang.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lanvotix.jarangoyang.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvotix.jarangoyang.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset to "" so equals checks against broadcast names never match a value left
                // over from a previous instance.
                savingFilename = "";
            }
        }

        // Register with the loader to track status when it completes
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset to "" for the same reason as savingFilename above.
                loadingFilename = "";
            }
        }

        // Register for updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvotix.jarangoyang.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lanvotix.jarangoyang.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lanvotix.jarangoyang.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered at this point. A save started here will run, but
        // its SAVED broadcast no longer reaches this instance.
        saveIfChanged(); // Last change save if changes were missed

        // The map may stay in the static registry after the service is destroyed. Detaching the
        // listeners stops it from calling back into this destroyed service.
        if (cache != null) { // Clear listeners on cache
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lanvotix.jarangoyang.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.lanvotix.jarangoyang.AudioCache.action.SAVE_CACHE")) {
            // Save the current cache
            String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Default to the currentFilename if none is provided
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // completed save. An empty name after the defaulting step is ignored by saveCacheFile.
            if (!intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.lanvotix.jarangoyang.AudioCache.action.LOAD_CACHE")) {
            // Load a named cache map
            String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Default to the currentFilename if none is provided
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileName = currentFilename;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.lanvotix.jarangoyang.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD")) {
            // Download the provided fromUri
            boolean overwrite = intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT");
            String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI");
            requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.lanvotix.jarangoyang.AudioCache.action.DELETE")) {
            // Delete the cached file for fromUri
            String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // The service is not recreated with a null intent after the system kills it. Requests that
        // were pending at that point are lost.
        return Service.START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes later binds call onRebind on this instance.
     */
    @Override public boolean onUnbind(Intent intent) {
        // Allow clients to rebind
        return true;
    }

    // Receivers
    // These broadcast receivers process the results of background operations and update the
    // CacheItem status and the service state.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Either switch to the newly loaded cache and update listeners, or merge it into
                    // the current cache
                    if (intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.MERGE_AND_DELETE", false)) {
                        if (fileName.length() <= 0 || fileName.equals(currentFilename)) {
                            // Only allow merges with named caches which aren't already loaded
                            return;
                        }

                        // Use the registration
                        AudioCacheMap map = findCache(fileName);

                        if (map != null) {
                            // Set listeners
                            map.deleteListener = deleteListener;
                            map.statusListener = cacheStatusListener;

                            if (map != cache && cache != null) {
                                // Items from the map in use are merged into the loaded map,
                                // and the loaded map then replaces it. It is registered under
                                // currentFilename, so the next save of the current file writes
                                // the merged result.
                                map.mergeFrom(cache);
                            }

                            // Replace existing cache with new one
                            cache = map;
                            registerCache(currentFilename, cache);

                            // Delete the file we just merged
                            File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean deleted) {
                                            }
                                        }
                                );

                                fileDeleteTask.execute(path);
                            }

                            markNotFound(AudioCacheService.this, fileName);

                            registerCache(fileName, null);

                            // Bumping the change time makes hasUnsavedChanges true, so the merged
                            // items are written out by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else {
                        // A plain load is adopted only if it is still the file in use.
                        // switchToCache finds the map already registered under this name, so it
                        // takes that map and merges in the items tracked so far.
                        if (fileName.equals(currentFilename)) {
                            switchToCache(fileName, true);
                            if (fileName.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFilename = "";
                        }
                    }
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
                // Merge loads for a missing file only record that the file is absent. Only a plain
                // load of the file being waited for reports an error to listeners.
                if (intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
                // A failed merge load is ignored, because the current cache is still usable
                // without it.
                if (!intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.MERGE_AND_DELETE", false)) {
                    // Only react if we care that this file was loaded
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvotix.jarangoyang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
                // Only the save this instance is waiting for updates lastSaveTime, which makes
                // hasUnsavedChanges false until the next change.
                if (fileName != null && fileName.equals(savingFilename)) { // The file we expected saved
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lanvotix.jarangoyang.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // If there is a queued load, start it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) { // The file we expected cancelled
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    // If there is a queued load, start it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) { // The file we expected errored
                    broadcastError();
                    savingFilename = "";
                    // If there is a queued load, start it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.lanvotix.jarangoyang.extra.AUDIO_CACHE_FILENAME");
            // Every action keys off this. Results for other cache files are still processed when
            // the current map contains the same URI.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFilename);

            if ("com.lanvotix.jarangoyang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI");
                // If the download request is from our current file, or from the file we currently track
                // then we need to take action
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cache.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.lanvotix.jarangoyang.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Marking the URI as pending ensures that its later DOWNLOADED, CANCELLED or
                    // ERROR broadcast decrements activeDownloads.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.lanvotix.jarangoyang.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.lanvotix.jarangoyang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // If the download request is from our current file, or from the file we currently track
                // then we need to take action
                if (isCurrentFile || cache.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.lanvotix.jarangoyang.extra.TO_PATH");
                    // The cached flag is set before the status so that listeners reacting to
                    // DOWNLOADED already see the item as cached.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // send() throws CanceledException when the sender has cancelled
                                // the PendingIntent. Autoplay is then skipped, but the download
                                // result is still kept.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do
                            }
                        }
                    }
                    // Only the service which requested the download should maintain the active downloads
                    // and manage the notification
                    boolean decrementDownloads = isCurrentFile;
                    if (!decrementDownloads) {
                        decrementDownloads = isPendingDownload(fromUri);
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (decrementDownloads) {
                        activeDownloads--;
                        // The count is clamped at 0, so extra completion broadcasts cannot drive
                        // it negative. When it reaches 0, the results are saved and the foreground
                        // notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged(); // Save the results whenever the downloads finish

                            stopForeground(true);
                        }
                    }

                }

                // This runs even when the block above already updated the current map. An item
                // that the current map contains but that was requested for another cache file is
                // updated here and also forwarded to that file's updater.
                if (!isCurrentFile) {
                    // If this isn't the current file, then we need to save the downloaded result to
                    // the other file
                    String toPath = intent.getStringExtra("com.lanvotix.jarangoyang.extra.TO_PATH");
                    if (fileName == null || fileName.length() <= 0
                            || fromUri == null || fromUri.length() <= 0
                            || toPath == null || toPath.length() <= 0) {
                        return;
                    }

                    Intent updateIntent = new Intent("com.lanvotix.jarangoyang.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Pass along information necessary to complete action
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.lanvotix.jarangoyang.extra.AUDIO_CACHE_FILENAME", fileName);
                    updateIntent.putExtra("com.lanvotix.jarangoyang.extra.KEY", fromUri);
                    updateIntent.putExtra("com.lanvotix.jarangoyang.extra.PATH", toPath);
                    // Files other than the current one are finished by AudioCacheUpdater, which
                    // receives every original extra (including AUTOPLAY and AUTOPLAY_INTENT) plus
                    // KEY and PATH. It is started as a foreground service, which on Android O and
                    // later means it must call startForeground soon after starting. Its SAVED,
                    // CANCELLED or ERROR broadcast comes back to AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI");
                // If the download request is from our current file, or from the file we currently track
                // then we need to take action
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isCurrentFile || cache.containsItem(fromUri)) {
                    long progressBytes = intent.getLongExtra("com.lanvotix.jarangoyang.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.lanvotix.jarangoyang.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.lanvotix.jarangoyang.extra.TO_PATH");
                    String displayName = "";
                    // Only the part after the last '/', or after the last '\' when there is no
                    // '/', is shown. For example, "/data/files/song.mp3" becomes "song.mp3".
                    if (toPath != null) {
                        // Show only the file name part of the path
                        displayName = toPath;
                        int lastSlash = displayName.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = displayName.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            displayName = displayName.substring(lastSlash + 1);
                        }
                    }
                    // setProgress takes ints, so the byte counts are cast. The values survive the
                    // cast only up to 2,147,483,647 bytes.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isCurrentFile || cache.containsItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    boolean decrementDownloads = isCurrentFile;
                    if (!decrementDownloads) {
                        decrementDownloads = isPendingDownload(fromUri);
                    }
                    if (decrementDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cache.containsItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String message = intent.getStringExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lanvotix.jarangoyang.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.lanvotix.jarangoyang.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean decrementDownloads = isCurrentFile;
                    if (!decrementDownloads) {
                        decrementDownloads = isPendingDownload(fromUri);
                    }
                    if (decrementDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This receiver handles results for files other than the current one, which the updater wrote
     * into their own cache maps. Autoplay and the DOWNLOADED broadcast happen here for those
     * items. Only requests owned by this instance change the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvotix.jarangoyang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.lanvotix.jarangoyang.extra.PATH");
                    if (intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do
                            }
                        }
                    }


                    // Only downloads requested by this service change the active download count
                    if (isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Track the number of remaining downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged(); // Save the results whenever the downloads finish

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only downloads requested by this service change the active download count
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Track the number of remaining downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.lanvotix.jarangoyang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Track the number of remaining downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
