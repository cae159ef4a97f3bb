/*
 * Runs a soundboard screen that lists playlist tracks in a RecyclerView and hands playback to a
 * bound audio service, cache state and downloads to a cache service, and loading, expanding and
 * saving of the playlist to a playlist manager service. onCreate either builds the playlist from
 * resource arrays or asks the manager for a saved JSON copy, and PlaylistManagerReceiver then
 * installs the delivered playlist, gives it to the player service and refreshes the adapter.
 * Between onStart and onStop the player binding and three local broadcast receivers are live. Row
 * taps and context-menu choices become intents started on the player, cache or ringtone services.
 * Setting a sound passes a write-settings check and a storage permission request, with the pending
 * request held in two fields until a result arrives. Track info is fetched by background tasks
 * started when the progress dialog is prepared, and results come back through showTrackInfo into
 * the info dialog.
 */
package com.lanvotix.jarangoyang;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own adapter callback
 * target, so the adapter reports row taps through onItemClick and long presses through
 * onCreateTrackContextMenu.
 */
public class Audio213913 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.OnTrackSelectListener,
                                                            PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Set in onCreate. Most list refreshes go through its adapter rather than through a stored
     * adapter reference.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaylistPosition to read the first visible row and by refreshAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the adapter shows. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, and by the service's own instance when the service already holds the same
     * playlist. It stays null while the manager is busy at start, which is why so many methods
     * check it.
     */
    private Playlist playlist;
    /**
     * Taken from the local binder in onServiceConnected and cleared only in onDestroy. It can
     * therefore still be set after onStop has unbound.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    /**
     * True once onServiceConnected has run. It is cleared by onServiceDisconnected and by the
     * unbind in onStop.
     */
    private boolean connected = false;
    /**
     * Marks that bindService has been called. onStop uses it to decide whether to unbind, and
     * onStart and playTrack use it to avoid a second bind.
     */
    private boolean bindRequested = false;
    /**
     * Set when the cache connection reports in. While it is null, the download, queue and delete
     * menu actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    
    /**
     * Background cache reconciliation. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSync;
    private AudioCacheApi pendingCache;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private static boolean enabled = true;
    /**
     * Static and shared by every instance of the screen. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Pending ringtone request code, where 1, 2 and 3 stand for ringtone, notification and alarm.
     * The value -1 means nothing is pending. It outlives the permission and settings dialogs so
     * that the result callbacks can finish the request.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the pending ringtone request, or -1. onRequestPermissionsResult reads it
     * because the system result returns only the code.
     */
    private int permissionRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Builds the share text. Example: title "Song", album "A" and year "1999" give "Song (A,
     * 1999)". If the item has a URI, a space and the URI follow. With no title the URI alone is
     * used. The result is wrapped in the listening_to string; with no name it is empty, and the
     * caller shares the station label.
     */
    private String getNowPlayingText(AudioItem trackItem)
    {
        String nowPlaying = "";
        if (trackItem != null)
        {
            // A null or empty title sends control to the URI-only branch below.
            String trackTitle = trackItem.title;
            if (trackTitle != null  &&  trackTitle.length() > 0)
            {
                String trackAlbum = trackItem.album;
                String trackArtist = trackItem.artist;
                String trackYear = trackItem.year;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                // The bracket is added only when at least one of album, artist or year is
                // non-empty. Otherwise the bare title is kept.
                if (haveAlbum  ||  haveArtist  ||  haveYear)
                {
                    StringBuilder titleBuf = new StringBuilder(trackTitle);
                    titleBuf.append(" (");
                    // Order is album, artist, year, joined by comma and space. Example: no album,
                    // artist "B" and year "2001" give "Song (B, 2001)".
                    if (haveAlbum)
                    {
                        titleBuf.append(trackAlbum);
                        if (haveArtist)
                        {
                            titleBuf.append(", ");
                            titleBuf.append(trackArtist);
                        }
                        if (haveYear)
                        {
                            titleBuf.append(", ");
                            titleBuf.append(trackYear);
                        }
                    }
                    else if (haveArtist)
                    {
                        titleBuf.append(trackArtist);
                        if (haveYear)
                        {
                            titleBuf.append(", ");
                            titleBuf.append(trackYear);
                        }
                    }
                    else if (haveYear)
                    {
                        titleBuf.append(trackYear);
                    }
                    titleBuf.append(")");
                    trackTitle = titleBuf.toString();
                }
                // hasShareableUri decides whether the address is appended. Example: "Song (A)"
                // with URI "u" becomes "Song (A) u".
                if (trackItem.hasShareableUri())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }
                nowPlaying = trackTitle;
            }
            else
            {
                // Without a title only a non-empty URI is used. A null or empty URI leaves the
                // text empty.
                String trackUri = trackItem.uri;
                if (trackUri != null  &&  trackUri.length() > 0)
                {
                    nowPlaying = trackItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Entry point for setting a sound once write-settings access is known to be present. The
     * request is stored first so that the rationale dialog or onRequestPermissionsResult can
     * finish it later with the stored index. When storage permission is already granted,
     * setRingtone runs at once and the pending state is cleared. A code outside 1 to 3 is cleared
     * without any action.
     */
    private void requestRingtonePermission(final int requestCode, final int arg)
    {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only WRITE_EXTERNAL_STORAGE is checked here. Write-settings access is checked by the
        // callers before they come here.
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED )
        {
            // The rationale dialog appears only when the platform reports an earlier refusal.
            // Otherwise the system prompt is requested directly, and its answer reaches
            // onRequestPermissionsResult with the same code.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Passes the field rather than the parameter, so the code sent is
                                // the request pending at the moment the button is pressed.
                                ActivityCompat.requestPermissions(Audio213913.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Refusing the rationale drops the pending request. A later
                                // permission result then has no stored index to act on.
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            }
                            default:
                            {
                                // Any other button id is treated like a refusal.
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back press or an outside tap dismisses the dialog and clears the pending
                        // request in the same way.
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                };
                showPermissionDialog(rationale, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Code-to-type mapping: 1 ringtone, 2 notification, 3 alarm. The same mapping is used
            // by onRequestPermissionsResult and by the context-menu group ids.
            switch (requestCode)
            {
                case 1:
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request was finished synchronously, so nothing stays pending.
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }
    
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is showing or being fetched
     * and one day otherwise; onRestart passes one day. PlaylistManagerReceiver handles the LOADED
     * and NOT_LOADED broadcasts for this action prefix.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        final Intent playlistIntent = new Intent("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.action.LOAD",
                                                 null,
                                                 this,
                                                 Audio213913_PlaylistManager.class);
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213913_playlist.json");
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }


    /**
     * Artist, album and year are always cleared, so those dialog rows stay hidden. Only a
     * non-empty metadata object adds the status lines. The reference comparison with
     * DialogResult.empty() treats that shared object like null.
     */
    private void setTrackInfoText(AudioItem trackItem, DialogResult metadata)
    {
        // Cleared on every call, so values from a previous track never carry over into the dialog.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";

        // Null metadata and the shared empty instance both take the plain branch, which has no
        // status block.
        if (metadata == null  ||  metadata == DialogResult.empty())
        {
            this.trackTitle = trackItem.title;
            this.trackShoutcast = "";
        }
        else
        {
            String lineSep = System.getProperty("line.separator");
            String trackTitle = metadata.getTitle();
            // An empty stream title leaves just the item title. Example: item "Radio" with stream
            // title "Now" gives "Radio", two line separators, then "Now".
            if (trackTitle.length() > 0)
            {
                trackTitle = trackItem.title + lineSep + lineSep + trackTitle;
            }
            else
            {
                trackTitle = trackItem.title;
            }

            String serviceStatus;
            // An online value of 0 reads as offline. Any other value reads as online.
            if (metadata.online == 0)
            {
                serviceStatus = getString(R.string.metadata_status_offline);
            }
            else
            {
                serviceStatus = getString(R.string.metadata_status_online);
            }

            StringBuilder trackInfoText = new StringBuilder();
            // Five lines joined by the platform separator: status, current and unique listeners,
            // peak, maximum and bitrate. Each line is formatted through its own string resource.
            trackInfoText.append(serviceStatus)
                         .append(lineSep)
                         .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                         .append(lineSep)
                         .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                         .append(lineSep)
                         .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                         .append(lineSep)
                         .append(getString(R.string.metadata_bitrate, metadata.bitrate));

            this.trackTitle = trackTitle;
            this.trackShoutcast = trackInfoText.toString();
        }

        // The description always comes from the item, whichever metadata branch ran.
        this.trackDescription = trackItem.description;
    }
    
    
    /**
     * This may be reached from a fetch task's callback. The UI work is therefore posted to the
     * handler, which was created with the activity on the main thread. trackInfoTask and
     * trackInfoItem are cleared first, so onSaveInstanceState no longer saves a finished fetch and
     * cancelling the progress dialog does not cancel it.
     */
    void showTrackInfo(final AudioItem trackItem, final DialogResult metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
                         {
                             @Override
                             public void run()
                             {
                                 // Remove the progress dialog and show the track info dialog.
                                 removeDialog(Dlg.GETTING_TRACK_INFO);
                                 // The fields must be filled before showDialog, because
                                 // onPrepareDialog copies them into the rows during that call.
                                 setTrackInfoText(trackItem, metadata);
                                 // Each fresh result opens scrolled to the top. Only a restored
                                 // instance reuses a saved offset.
                                 trackInfoScrollY = 0;
                                 // Set before showDialog because onPrepareDialog fills the rows
                                 // only while this flag is true. It is also saved across
                                 // recreation.
                                 showingTrackInfo = true;
                                 showDialog(Dlg.TRACK_INFO);
                                 isNewUri(trackItem.uri);
                             }
                         }
            );
        }
    }


    /**
     * Applies the mode to the service and to the local playlist when they exist, then writes it
     * under REPEAT_MODE in the same preferences file that getRepeatMode reads. Because
     * getRepeatMode prefers that stored value, the choice outlives the playlist object. A
     * non-empty message is shown in one reused toast, so quick taps update a single toast instead
     * of stacking several.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String progressMsg)
    {
        if (playerService != null)
        {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call already sees the new
                // name.
                editor.commit();
            }
        }

        if ( (progressMsg != null)  &&  (progressMsg.length() > 0) )
        {
            // The toast is created once with empty text and then retargeted through setText on
            // each message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(progressMsg);
                toast.show();
            }
        }
    }


    /**
     * Registered in onStart for the two broadcasts from the ringtone service, success and error.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lanvotix.jarangoyang.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Returns "soundboard_event". The menu and click handlers call it next to
     * getActivityTitleForAnalytics.
     */
    private static String getEventName()
    {
        String eventName = "Soundboard".toLowerCase();
        eventName += "_event";
        return eventName;
    }


    /** Result receiver for the Audio Playlist Manager Service */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each manager broadcast registered in onStart. Loaded and
         * expanded results replace the playlist, an empty load triggers an expansion, and errors
         * may collapse the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service counts as playing this playlist when it holds none yet or holds the
                // same one. Only in that case is the new playlist handed to it after the UI
                // update.
                boolean playingPlaylist = false;
                if (playerService != null)
                {
                    if ( (playerService.getPlaylist() == null)  ||  (playerService.getPlaylist().isSamePlaylist(playlist)) )
                    {
                        playingPlaylist = true;
                    }
                }
                // Repeat and shuffle modes come from the activity, not from the loaded file, so a
                // reload keeps the user's current modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio213913_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshAdapter, so the adapter draws the current
                    // index carried over from the service.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved right away. The expanded branch below has no such
                    // call because the expand request itself asks the manager to save.
                    savePlaylist();
                    if (playingPlaylist)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
            }
            else if ("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored copy could be loaded, so a new one is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = false;
                if (playerService != null)
                {
                    if ((playerService.getPlaylist() == null) || (playerService.getPlaylist().isSamePlaylist(playlist)))
                    {
                        playingPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio213913_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    if (playingPlaylist)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 1;
                    }
                }
                // Collapses the refresh spinner that expandPlaylist showed.
                hideRefreshAction();
            }
            else if ("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        // Only an expansion error collapses the spinner. Load and save errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }


    
    /**
     * Receives the player service's local broadcasts. Each one is ignored unless the service is
     * playing this screen's playlist, so playback started from another screen neither moves this
     * seek bar nor redraws this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.lanvotix.jarangoyang.extra.STATE");
                int playerType = intent.getIntExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's play or pause icon, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION feeds both the seek bar progress and, through TimeFormatter,
                    // the time label. A missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.lanvotix.jarangoyang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lanvotix.jarangoyang.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    // Error text replaces the track title line, and setStatusText also records it
                    // so it survives recreation.
                    setStatusText(errorText);
                }
            }
        }
    }

    
    /**
     * Brings cache records in line with the files on storage and with the player's current track,
     * off the main thread, and redraws the list only when a record changed. The activity field
     * must be set before execute because doInBackground reads it directly. Each loop step checks
     * isCancelled, so the cancel in onStop halts the loop between tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio213913 activity;


        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ( (activity.playlist != null)  &&  (activity.cacheService != null) )
            {
                // canUseStorage decides whether files are checked at all. isQueueEnabled decides
                // whether queued items start downloading.
                boolean cacheEnabled = CacheSettings.canUseStorage();
                boolean downloadEnabled = CacheSettings.isQueueEnabled();

                if (activity.playerService != null)
                {
                    // If the service plays another playlist, playingItem is the empty item, so no
                    // row here matches it.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    int trackIndex;
                    AudioItem playingItem = (playingPlaylist) ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (trackIndex = 0; (trackIndex < trackCount)  &&  !isCancelled(); trackIndex++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean playingTrackItem = trackItem.matches(playingItem);

                            // Tracks the cache knows nothing about are skipped by the file checks
                            // and only take part in the playing-state update below.
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                boolean cacheHit;
                                // A flagged record claims a file on storage. It loses the flag
                                // when the file is gone or storage use is off.
                                if (cacheItem.flagged)
                                {
                                    if (cacheEnabled)
                                    {
                                        cacheHit = activity.hasCachedFile(cacheItem.fileName);
                                    }
                                    else
                                    {
                                        cacheHit = false;
                                    }
                                    if (!cacheHit)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    if (cacheEnabled)
                                    {
                                        cacheHit = activity.hasCachedFile(cacheItem.fileName);
                                    }
                                    else
                                    {
                                        cacheHit = false;
                                    }
                                    if (cacheHit)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                                // A queued item starts downloading only when queueing is enabled
                                // and the track is cacheable and not a stream.
                                if (downloadEnabled  &&  (itemStatus == CacheItem.CacheItemStatus.QUEUED))
                                {
                                    if (trackItem.isCacheable()  &&  !trackItem.source.isStream())
                                    {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                }
                                else if ( (itemStatus == CacheItem.CacheItemStatus.PLAYING)  ||
                                          (itemStatus == CacheItem.CacheItemStatus.STREAMING) )
                                {
                                    if ( (!playingPlaylist)  ||  (!playingTrackItem) )
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Update the playing/paused status of the player
                            if (playingPlaylist)
                            {
                                if (playingTrackItem)
                                {
                                    // Streaming or local playback decides between STREAMING and
                                    // PLAYING. A paused player gives PAUSED. A stopped player
                                    // leaves the record as the steps above set it.
                                    if (activity.playerService.isPlaying())
                                    {
                                        if (activity.playerService.isStreaming())
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                        }
                                        updated = true;
                                    }
                                    else
                                    {
                                        if (activity.playerService.isPaused())
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run, and playing-state records
                    // keep their values.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount)  &&  !isCancelled(); trackIndex++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                boolean cacheHit;
                                if (cacheItem.flagged)
                                {
                                    if (cacheEnabled)
                                    {
                                        cacheHit = activity.hasCachedFile(cacheItem.fileName);
                                    }
                                    else
                                    {
                                        cacheHit = false;
                                    }
                                    if (!cacheHit)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    if (cacheEnabled)
                                    {
                                        cacheHit = activity.hasCachedFile(cacheItem.fileName);
                                    }
                                    else
                                    {
                                        cacheHit = false;
                                    }
                                    if (cacheHit)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // This Boolean becomes the argument of onPostExecute.
            return (new Boolean(updated));
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always the Boolean built at the end of doInBackground.
            boolean updated = ((Boolean) result).booleanValue();
            // A cancelled task skips the redraw even if it changed records.
            if ( (!isCancelled())  &&  (updated) )
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }



    /**
     * Ids for the managed showDialog and removeDialog calls. onCreateDialog and onPrepareDialog
     * switch on these values.
     */
    static final class Dlg
    {
        public static final int TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO = 3;
    }


    /**
     * Used by setRepeatMode and created on its first message.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * These four flags decide which context-menu entries onCreateTrackContextMenu adds and which
     * group handlers in onContextItemSelected act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Read in onCreateOptionsMenu to show the share action permanently or remove it.
     */
    private boolean shareVisible = false;
    private int toolbarSwatch;
    /**
     * Last text passed to setStatusText. It is saved and restored, so an error message stays on
     * screen after recreation.
     */
    private String statusText;
    /**
     * True while the info dialog is meant to be open. onPrepareDialog reads it, and both dialog
     * buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * Holds the visibility the next blink applies. It is flipped after every application.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread. That is why background fetch results come through here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares against it before it stops playback.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1. The first of onServiceConnected and
     * refreshAdapter that has both the service and the playlist plays it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Binder callbacks for the player service. On connect the service receives this playlist when
     * it has none or an empty one. If it already holds the same playlist, the activity adopts the
     * service's instance so that both share one current index. After that any pending autoplay is
     * started and cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is the app's LocalBinder, and the service object is reached through its
            // serviceRef.
            playerService = (AudioService) ((LocalBinder) service).serviceRef.get();
            connected = true;
            if ( (playlist != null)  &&  (playerService != null) )
            {
                Playlist servicePlaylist = playerService.getPlaylist();
                // An empty service playlist is treated like a missing one and replaced.
                if ( (servicePlaylist == null)  ||  (servicePlaylist.size() == 0) )
                {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    playerService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's instance lets the adapter show the index and state
                    // the running service keeps changing.
                    playlist = servicePlaylist;
                    playerService.playerType = 1;
                    playerService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the intent wins over the default play of track 0. Both
                // requests are cleared so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops. playerService keeps its last value until onDestroy.
            connected = false;
        }
    };
    /**
     * Station label used for share text when a track gives none. onCreate sets the default id
     * while it is still -1.
     */
    int labelId = -1;



    /**
     * Binder callbacks for the cache service. On connect the current file is set and the cached
     * records are loaded. On disconnect the flag and pendingCache are cleared, while cacheService
     * keeps its last value.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheConnected = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCache("Audio213913_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheConnected = false;
            pendingCache = null;
        }
    };
    /**
     * Vertical scroll of the info dialog. It is saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The texts for the info dialog rows, set by setTrackInfoText and saved across recreation. A
     * null or empty value hides its row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is non-null from the menu choice until the result
     * arrives or the fetch is cancelled, and it is saved so a recreated activity restarts the
     * fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from another thread is seen by the main thread's isNewUri
     * check.
     */
    volatile String lastFailedUri;
    /**
     * True when the resource arrays describe a playlist that needs expansion. It enables the load
     * in onCreate, the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set for a fresh start that did not come from the notification. It asks for track 0 once both
     * the service and the playlist are ready.
     */
    private boolean autoPlayPending;
    private boolean cacheConnected;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause. While set, onDestroy and
     * onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Inflated content of the info dialog. onPrepareDialog and onSaveInstanceState look up rows
     * inside it.
     */
    private View dialogView;
    /**
     * Each run flips the time label between visible and invisible. When it runs is left to
     * Blinker.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
                                             {
                                                 @Override
                                                 public void run()
                                                 {
                                                     if (timeCurrentView != null)
                                                     {
                                                         int visibility = View.INVISIBLE;
                                                         if (blinkVisible)
                                                         {
                                                             visibility = View.VISIBLE;
                                                         }
                                                         timeCurrentView.setVisibility(visibility);
                                                         blinkVisible = !blinkVisible;
                                                     }
                                                 }
                                             }
                                             );
    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing, so the loop ends by itself once playback stops. Without a
     * service or a seek bar it does nothing and is not reposted.
     */
    private Runnable progressUpdater = new Runnable()
                                       {
                                            @Override
                                            public void run()
                                            {
                                                int seekPosition;
                                                if (playerService != null)
                                                {
                                                    if (seekBar != null)
                                                    {
                                                        seekPosition = playerService.getPosition();
                                                        // A position of -1 means none is known. The label
                                                        // then shows 0:00 instead of a formatted time.
                                                        if (seekPosition != -1)
                                                        {
                                                            seekBar.setProgress(seekPosition);
                                                            setTimeText(TimeFormatter.format(seekPosition));
                                                        }
                                                        else
                                                        {
                                                            seekBar.setProgress(seekPosition);
                                                            setTimeText("0:00");
                                                        }
                                                        if (playerService.isPlaying())
                                                        {
                                                            // Posting on the seek bar queues the next run on
                                                            // that view's UI thread.
                                                            seekBar.postDelayed(progressUpdater, 1000);
                                                        }
                                                    }
                                                }
                                            }
                                        };
    /**
     * The menu's refresh item, set only when a refresh is available. The show and hide helpers use
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed. onCreateOptionsMenu honours it, and it is
     * saved across recreation.
     */
    private boolean refreshVisible;
    /**
     * Whether the menu keeps the refresh item at all. It is set when the playlist is expandable.
     */
    private boolean refreshAvailable;


    /**
     * Builds the two managed dialogs. showDialog reuses a built dialog and onPrepareDialog refills
     * it. removeDialog discards the progress dialog, so the next showDialog builds it again and
     * prepares a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case Dlg.TRACK_INFO:
            {
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up rows in
                // this view.
                dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(dialogView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both OK and cancel clear the flag, so
                                        // onSaveInstanceState records the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                            .create();
                return(dialog);
            }

            case Dlg.GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                                   {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog)
                                                        {
                                                            // Cancelling the spinner stops the fetch and clears
                                                            // the item so it is neither saved nor restarted.
                                                            // Once a result has cleared trackInfoTask, this
                                                            // listener does nothing.
                                                            if (trackInfoTask != null)
                                                            {
                                                                trackInfoTask.cancel(true);
                                                                trackInfoTask = null;
                                                                trackInfoItem = null;
                                                                removeDialog(Dlg.GETTING_TRACK_INFO);
                                                            }
                                                        }
                                                   }
                );
                return(progressDialog);
            }

            default:
            {
                return(super.onCreateDialog(dialogId));
            }
        }
    }


    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the stored texts
     * into the rows. For the progress dialog it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case Dlg.TRACK_INFO:
            {
                // With the flag off, the dialog keeps whatever it showed last.
                if (showingTrackInfo)
                {
                    if (dialogView != null)
                    {
                        TextView trackTitleText = (TextView) dialogView.findViewById(R.id.title_text);
                        if (trackTitleText != null)
                        {
                            // A missing title shows the no-title string instead of an empty line.
                            if ( (trackTitle == null)  ||  (trackTitle.length() == 0) )
                            {
                                trackTitleText.setText(getString(R.string.track_has_no_title));
                            }
                            else
                            {
                                trackTitleText.setText(trackTitle);
                            }
                        }

                        View trackArtistHeading = dialogView.findViewById(R.id.artist_heading);
                        View trackArtistLine = dialogView.findViewById(R.id.artist_line);
                        TextView trackArtistText = (TextView) dialogView.findViewById(R.id.artist_text);
                        // Each optional row is a heading, a divider and a text. All three hide
                        // together when the value is null or empty and show together otherwise.
                        if ( (trackArtist == null)  ||  (trackArtist.length() == 0) )
                        {
                            if (trackArtistHeading != null)
                            {
                                trackArtistHeading.setVisibility(View.GONE);
                            }
                            if (trackArtistLine != null)
                            {
                                trackArtistLine.setVisibility(View.GONE);
                            }
                            if (trackArtistText != null)
                            {
                                trackArtistText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (trackArtistHeading != null)
                            {
                                trackArtistHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackArtistLine != null)
                            {
                                trackArtistLine.setVisibility(View.VISIBLE);
                            }
                            if (trackArtistText != null)
                            {
                                trackArtistText.setText(trackArtist);
                                trackArtistText.setVisibility(View.VISIBLE);
                            }
                        }

                        View trackAlbumHeading = dialogView.findViewById(R.id.album_heading);
                        View trackAlbumLine = dialogView.findViewById(R.id.album_line);
                        TextView trackAlbumText = (TextView) dialogView.findViewById(R.id.album_text);
                        if ( (trackAlbum == null)  ||  (trackAlbum.length() == 0) )
                        {
                            if (trackAlbumHeading != null)
                            {
                                trackAlbumHeading.setVisibility(View.GONE);
                            }
                            if (trackAlbumLine != null)
                            {
                                trackAlbumLine.setVisibility(View.GONE);
                            }
                            if (trackAlbumText != null)
                            {
                                trackAlbumText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (trackAlbumHeading != null)
                            {
                                trackAlbumHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackAlbumLine != null)
                            {
                                trackAlbumLine.setVisibility(View.VISIBLE);
                            }
                            if (trackAlbumText != null)
                            {
                                trackAlbumText.setText(trackAlbum);
                                trackAlbumText.setVisibility(View.VISIBLE);
                            }
                        }

                        View trackYearHeading = dialogView.findViewById(R.id.year_heading);
                        View trackYearLine = dialogView.findViewById(R.id.year_line);
                        TextView trackYearText = (TextView) dialogView.findViewById(R.id.year_text);
                        if ( (trackYear == null)  ||  (trackYear.length() == 0) )
                        {
                            if (trackYearHeading != null)
                            {
                                trackYearHeading.setVisibility(View.GONE);
                            }
                            if (trackYearLine != null)
                            {
                                trackYearLine.setVisibility(View.GONE);
                            }
                            if (trackYearText != null)
                            {
                                trackYearText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (trackYearHeading != null)
                            {
                                trackYearHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackYearLine != null)
                            {
                                trackYearLine.setVisibility(View.VISIBLE);
                            }
                            if (trackYearText != null)
                            {
                                trackYearText.setText(trackYear);
                                trackYearText.setVisibility(View.VISIBLE);
                            }
                        }

                        View trackShoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                        View trackShoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                        TextView trackShoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                        if ( (trackShoutcast == null)  ||  (trackShoutcast.length() == 0) )
                        {
                            if (trackShoutcastHeading != null)
                            {
                                trackShoutcastHeading.setVisibility(View.GONE);
                            }
                            if (trackShoutcastLine != null)
                            {
                                trackShoutcastLine.setVisibility(View.GONE);
                            }
                            if (trackShoutcastText != null)
                            {
                                trackShoutcastText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (trackShoutcastHeading != null)
                            {
                                trackShoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackShoutcastLine != null)
                            {
                                trackShoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (trackShoutcastText != null)
                            {
                                trackShoutcastText.setText(trackShoutcast);
                                trackShoutcastText.setVisibility(View.VISIBLE);
                            }
                        }

                        View trackDescriptionHeading = dialogView.findViewById(R.id.description_heading);
                        View trackDescriptionLine = dialogView.findViewById(R.id.description_line);
                        TextView trackDescriptionText = (TextView) dialogView.findViewById(R.id.description_text);
                        if ( (trackDescription == null)  ||  (trackDescription.length() == 0) )
                        {
                            if (trackDescriptionHeading != null)
                            {
                                trackDescriptionHeading.setVisibility(View.GONE);
                            }
                            if (trackDescriptionLine != null)
                            {
                                trackDescriptionLine.setVisibility(View.GONE);
                            }
                            if (trackDescriptionText != null)
                            {
                                trackDescriptionText.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            if (trackDescriptionHeading != null)
                            {
                                trackDescriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackDescriptionLine != null)
                            {
                                trackDescriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (trackDescriptionText != null)
                            {
                                trackDescriptionText.setText(trackDescription);
                                trackDescriptionText.setVisibility(View.VISIBLE);

                                // The saved offset is applied only when the description row is
                                // shown. The post defers scrollTo until the text set above has
                                // been laid out.
                                final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            scrollView.scrollTo(0, trackInfoScrollY);
                                                        }
                                                    }
                                    );
                                }
                            }
                        }
                    }
                }
                break;
            }

            // The fetch starts when the progress dialog is prepared. After recreation, a
            // trackInfoItem restored in onCreate restarts it. Streams are queried over the
            // network, assets through a file descriptor, and other files by URI. Every path ends
            // in the info dialog or removes the dialog with an error message.
            case Dlg.GETTING_TRACK_INFO:
            {
                // Copied into a final local so the listeners and the posted fallback keep the item
                // even after the field is cleared.
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null)
                {
                    if (trackItem.source.isStream())
                    {
                        // For a stream that isNewUri rejects, no request is made. The dialog is
                        // shown at once with empty metadata, so only the item's own title and
                        // description appear.
                        if (isNewUri(trackItem.uri))
                        {
                            // Stays non-null while the request runs so that onSaveInstanceState
                            // can save it for a restart.
                            trackInfoItem = trackItem;
                            // The remote task queries the stream URI, and its listener is bound to
                            // this activity and item.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio213913MetadataListener(this, trackItem));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {trackItem.uri});
                        }
                        else
                        {
                            // Posted to the main-thread handler rather than called inline.
                            handler.post(new Audio213913FallbackInfoTask(this, trackItem));
                        }
                    }
                    else
                    {
                        trackInfoItem = trackItem;
                        // Asset and file fetches share one listener for this item.
                        TrackInfoCallback fileListener = new Audio213913TrackInfoListener(this, trackItem);
                        if (trackItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetFilename = trackItem.uri;
                                // An asset name is relative to the playlist folder when one is
                                // set. Example: file "a.mp3" in folder "snd" opens "snd/a.mp3".
                                String assetFolder = playlist.folder;
                                if ( (assetFolder != null)  &&  (!"".equals(assetFolder)) )
                                {
                                    assetFilename = assetFolder + "/" + assetFilename;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing. The catch clears the fetch state and
                                // posts an error toast.
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio213913ErrorToast(this));
                                }
                            }
                        }
                        else
                        {
                            // Any other non-stream item is read by its URI in the background.
                            FileTrackInfoTask localTask = new FileTrackInfoTask(fileListener);
                            trackInfoTask = localTask;
                            localTask.execute(new String[] {trackItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the spinner is removed and the not-found message goes
                    // to the status line.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                                     {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(Dlg.GETTING_TRACK_INFO);
                                            setStatusText(getString(R.string.error_track_not_found));
                                        }
                                     }
                        );
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }



    /**
     * Finishes a storage request started by requestRingtonePermission. The index comes from
     * permissionRequestArg because the system reports only the code. An empty result array, as
     * after an interrupted prompt, or a denial does nothing. The pending state is cleared in every
     * case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }



    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache gives for that name. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String filename)
    {
        boolean cached = false;
        if ( (cacheService != null)  &&  (filename != null)  &&  (filename.length() > 0) )
        {
            File file = new File(cacheService.getItemPath(filename));
            cached = file.exists();
        }
        return cached;
    }



    /**
     * Hands a new playlist to the service while keeping the track the service is on. If the
     * service holds a playlist that differs from the current one and is not the same playlist as
     * the new one, nothing changes. Otherwise the index is taken from the service's list; when
     * that index no longer points at the playing item, the item is searched for in the new list,
     * first as an item and then by URI. Example: the service's list says index 3 but plays item X,
     * found at index 5 in the new list, so index 5 is set.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if ( (playerService != null)  &&  (newPlaylist != null) )
        {
            Playlist servicePlaylist = playerService.getPlaylist();
            // With no service playlist, the new one is handed over unchanged.
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when the service's list still holds the
                    // playing item at that index.
                    if (trackIndex == -1  ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), playerService.getCurrentItem()))
                    {
                        AudioItem playerItem = playerService.getCurrentItem();
                        if (playerItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(playerItem);
                            if (trackIndex == -1)
                            {
                                // When no equal item is found, a matching URI is accepted instead.
                                trackIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }

                    }
                    // Only an index the new list accepts is applied. Otherwise the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied over so the adapter draws the right play or pause
                // state.
                newPlaylist.playerState = playerService.getPlayerState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 1;
        }
    }



    /**
     * Records the text for instance state and writes it to the track title view. The view is
     * looked up again after playTrack or onStop has cleared the cached reference.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }


    /**
     * Looks up the time label lazily and caches it. If the layout has no such view, the call has
     * no effect.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }



    /**
     * A null URI is never new. Any other URI is new unless it equals lastFailedUri.
     */
    private boolean isNewUri(String trackUrl)
    {
        boolean isNew = ( (trackUrl != null)  &&
                          (!trackUrl.equals(lastFailedUri)) );

        return (isNew);
    }

    /**
     * Plays a row. The local current index is set first. Then, when the adapter has an item at
     * that index and the service reference exists, the playlist goes to the service and a play
     * action carrying the index is started. If the reference survived an unbind, the same intent
     * is used to bind again.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item != null)
        {
            if (playerService != null)
            {
                playerService.setPlaylist(playlist);
                playerService.playerType = 1;
                playerService.setAutoPlay(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes setStatusText look it up again.
                trackTitleView = null;
                // startService keeps the service running apart from any binding. A new bind is
                // made only while the connection flag is down.
                if (!connected)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }


    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * stream, and a phone radio for the ringtone type. Each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and
     * SetRingtoneReceiver listens for its broadcasts.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.source.isStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        boolean noTelephony = false;
                        // Notification and alarm sounds are allowed on devices without a phone.
                        // Only TYPE_RINGTONE is refused there.
                        if ( (!hasTelephony())  &&  (type == RingtoneManager.TYPE_RINGTONE) )
                        {
                            noTelephony = true;
                        }
                        if (!noTelephony)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                           Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Maps a RingtoneManager type to its label for the toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getTypeLabel(int type)
    {
        int typeLabelId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeLabelId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeLabelId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeLabelId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typeLabelId);
    }



    /**
     * Starts a fresh expansion. A playlist built by the expander with the fixed key and the
     * current modes becomes the manager's current playlist. The manager then gets the four
     * resource arrays and is told to save afterwards. The refresh spinner stays until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        final Intent playlistIntent = new Intent("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.action.EXPAND",
                                                 null,
                                                 getApplicationContext(),
                                                 Audio213913_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio213913/playlist_690955_673461_213913";
        expander.trigger = Playlist.ExpandTrigger.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist customPlaylist = expander.build();
        // The intent carries no playlist, so it is placed in the manager's static slot before the
        // request starts.
        Audio213913_PlaylistManager.setCurrentPlaylist(customPlaylist);
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio213913_track_files);
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio213913_track_titles);
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio213913_track_descriptions);
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio213913_track_types);
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME",
                                "Audio213913_playlist.json");
        // With this flag set the expansion saves the result, so the EXPANDED handler does not call
        // savePlaylist.
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio213913_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }


    /**
     * A swatch type of 0xFFFFFFFF, which is -1 as an int, is ignored. Any other value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchType, int color)
    {
        if (swatchType != 0xFFFFFFFF)
        {
            this.toolbarSwatch = swatchType;
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }


    /**
     * Parent activities are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return(resources.getStringArray(R.array.activity_000_classes));

    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return(parentChecker.isReachable(this, "material"));
    }


    /**
     * Binds the soundboard service unless a bind is already pending or connected, and registers
     * each of the three receivers once. The null checks stop a second onStart without an onStop
     * from registering twice. onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on each start so a preference change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        if ( (!connected)  &&  (!bindRequested) )
        {
            bindRequested = true;
            Intent intent = new Intent("com.lanvotix.jarangoyang.soundboard.action.START", null, this, SoundboardService.class);
            // PLAYER_TYPE 1 is the same value this class writes to playerService.playerType.
            intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (playerReceiver == null)
        {
            IntentFilter playerIntentFilter = new IntentFilter("com.lanvotix.jarangoyang.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.lanvotix.jarangoyang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.lanvotix.jarangoyang.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.lanvotix.jarangoyang.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.lanvotix.jarangoyang.broadcast.ERROR");
            // The default category must be on the filter, since the broadcasts may carry it.
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null)
            {
                // Registered with the LocalBroadcastManager, so the receiver hears only broadcasts
                // sent inside this app.
                localBroadcastManager.registerReceiver(playerReceiver, playerIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.lanvotix.jarangoyang.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.lanvotix.jarangoyang.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Checks the repeat submenu option that matches the stored mode. OFF, and any value other than
     * ONE_TRACK and ALL_TRACKS, checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                MenuItem repeatOption = repeatSubmenu.findItem(itemId);
                if (repeatOption != null)
                {
                    repeatOption.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }


    /**
     * The refresh item is kept in refreshMenuItem only when a refresh is available. The show and
     * hide methods do nothing while it is null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Chooses between a permanently shown share action with its icon and no share item at all.
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now, and showRefreshAction
            // then clears the request.
            if (refreshVisible)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null)
            {
                shuffleMode = playerService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }



    /**
     * Reads REPEAT_MODE from the SoundBoardActivity preferences and defaults to OFF. valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getSharedPreferences("com.lanvotix.jarangoyang.SoundBoardActivity", MODE_PRIVATE);

        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null)
            {
                repeatMode = playerService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }



    /**
     * Handles the options menu. Items not handled here, including repeat choices made while there
     * is no playlist, go to the superclass. False is returned only when the superclass also
     * declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;

        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // The current-track item always answers with the no-current-track toast.
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG)
                     .show();
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the expansion. refreshAdapter scrolls back
                // to it when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (playerService != null)
                {
                    // Sends the stop action to the service's own class.
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.share:
            {
                String nowPlaying = "";
                // While the service is active, the share text comes from the service's title and
                // item. The no_track placeholder is not shared as a title, but a shareable URI
                // still is. Example: title "Song" with URI "u" gives the listening_to text for
                // "Song", then " u".
                if ( (playerService != null)  &&  (playerService.isActive()) )
                {
                    String trackTitle = playerService.getCurrentTitle();
                    if ( (trackTitle != null)  &&
                         (trackTitle.length() > 0)  &&
                         (!trackTitle.equals(getString(R.string.no_track))) )
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = playerService.getCurrentItem();
                    if ( (trackItem != null)  &&  (trackItem.hasShareableUri()) )
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                }
                else if ( (playlist != null)  &&  (playlist.getCurrentIndex() != -1) )
                {
                    // Without an active service, the playlist's current item is described by
                    // getNowPlayingText.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    // Used when neither source produced text.
                    nowPlaying = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }


    /**
     * The menu item id carries the playlist index and the group id carries the action. Groups 1 to
     * 4 are ringtone, notification, alarm and share. In the inner switch 6 is track info, 11 to 13
     * download, queue and cancel, 14 and 15 play, 16 pause, 17 stop, 18 reset position and 19
     * delete. An item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();

        if (itemIndex != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        // Write-settings access comes first. If it is missing, the settings screen
                        // opens and onActivityResult continues with the storage request.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                }

                case 4:
                {
                    // Shares the row's description, or the station label when the row yields no
                    // text.
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null)
                            {
                                String nowPlaying = getNowPlayingText(trackItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, StationLabels.getLabel(this, labelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                default:
                {
                    switch (groupId)
                    {
                        // Track info
                        case 6:
                            if (playlist != null)
                            {
                                AudioItem trackItem = playlist.getItem(itemIndex);
                                if (trackItem != null)
                                {
                                    trackItem.source.isStream();
                                    // Stored before showDialog because onPrepareDialog reads
                                    // trackInfoItem to start the fetch.
                                    trackInfoItem = trackItem;
                                    showDialog(Dlg.GETTING_TRACK_INFO);
                                }
                            }
                            break;

                        // Download and play
                        case 11:
                        {
                            if (playlist != null)
                            {
                                final AudioItem trackItem = playlist.getItem(itemIndex);
                                if ( (trackItem != null)  &&  (trackItem.isCacheable())  &&  (!trackItem.source.isStream()) )
                                {
                                    // requestId and the second RequestCodes value give the two
                                    // PendingIntents different request codes. PendingIntents with
                                    // equal intents and equal request codes are shared by the
                                    // system, so distinct ids keep one download's callback from
                                    // being replaced by another's.
                                    int requestId = RequestCodes.next();

                                    Playlist trackPlaylist = playlist;
                                    String trackTitle = trackItem.title;

                                    // playIntent is not started now. Wrapped in componentCallback,
                                    // it goes to the cache service as the autoplay callback,
                                    // carrying the index, player type, playlist id, manager prefix
                                    // and an optional title.
                                    Intent playIntent = new Intent("com.lanvotix.jarangoyang.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", itemIndex);
                                    playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
                                    if (trackPlaylist != null)
                                    {
                                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_ID", trackPlaylist.id);
                                    }
                                    playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_MANAGER_PREFIX",
                                                        Audio213913_PlaylistManager.getActionPrefix());
                                    if ( (trackTitle != null)  &&  (!trackTitle.isEmpty()) )
                                    {
                                        playIntent.putExtra("com.lanvotix.jarangoyang.extra.TITLE", trackTitle);
                                    }
                                    // A load intent for the saved playlist travels inside
                                    // playIntent as a PendingIntent of its own, with another fresh
                                    // request code.
                                    final Intent playlistIntent = Audio213913_PlaylistManager.createLoadIntent(this,
                                                                                                              "Audio213913_playlist.json");
                                    PendingIntent playlistIntentPI = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                                    playIntent.putExtra("com.lanvotix.jarangoyang.extra.PLAYLIST_LOAD_INTENT", playlistIntentPI);
                                    PendingIntent componentCallback = PendingIntent.getService(this, requestId, playIntent, 0);

                                    if (componentCallback != null)
                                    {
                                        // With the cache service bound, the request goes through
                                        // its method. Otherwise the same request is sent by intent
                                        // with AUTOPLAY set and the callback attached.
                                        if (cacheService != null)
                                        {
                                            cacheService.requestDownload(trackItem.uri, false, true, componentCallback);
                                        }
                                        else
                                        {
                                            Intent downloadIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD",
                                                                               null,
                                                                               getApplicationContext(),
                                                                               AudioCacheService.class);
                                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", trackItem.uri);
                                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY_INTENT", componentCallback);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                    }
                                }
                            }
                            break;
                        }

                        // Queue download
                        case 12:
                        {
                            if (playlist != null)
                            {
                                AudioItem trackItem = playlist.getItem(itemIndex);
                                // Queueing accepts only cacheable non-stream items, the same test
                                // used for download and play.
                                if ( (trackItem != null)  &&  (trackItem.isCacheable())  &&  (!trackItem.source.isStream()) )
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(trackItem.uri);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DOWNLOAD",
                                                                           null,
                                                                           getApplicationContext(),
                                                                           AudioCacheService.class);
                                        downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.lanvotix.jarangoyang.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        }

                        // Cancel download
                        case 13:
                        {
                            // Cancelling needs the bound cache service. There is no intent path
                            // for it.
                            if ( (playlist != null)  &&  (cacheService != null) )
                            {
                                AudioItem trackItem = playlist.getItem(itemIndex);
                                if (trackItem != null)
                                {
                                    cacheService.cancelDownload(trackItem.uri);
                                }
                            }
                            break;
                        }

                        // Play
                        case 14:
                        case 15:
                        {
                            // Both play group ids take the same path as a row tap.
                            playTrack(itemIndex);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }

                        // Pause
                        case 16:
                            // Pause acts only when the service plays this playlist and this row is
                            // its current track.
                            if ( (playerService != null) &&
                                 (playlist != null) &&
                                 (playlist.isSamePlaylist(playerService.getPlaylist())) &&
                                 (playlist.isCurrentIndex(itemIndex)) )
                            {
                                playerService.playerType = 1;
                                playerService.setAutoPlay(false);
                                Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                                startService(intent);
                            }
                            break;

                        // Stop
                        case 17:
                            // Stop uses the same test as pause, so stopping another row has no
                            // effect.
                            if ( (playerService != null) &&
                                 (playlist != null) &&
                                 (playlist.isSamePlaylist(playerService.getPlaylist())) &&
                                 (playlist.isCurrentIndex(itemIndex)) )
                            {
                                playerService.playerType = 1;
                                playerService.setAutoPlay(false);
                                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                                startService(intent);
                            }
                            break;

                        // Reset playback position
                        case 18:
                            if ( (playerService != null)  &&  (playlist != null) )
                            {
                                boolean updated = false;
                                // For the playing row the service also seeks to 0. For any other
                                // row only the cached progress is reset, which needs the cache
                                // service.
                                if ( playlist.isSamePlaylist(playerService.getPlaylist()) &&
                                     (playlist.isCurrentIndex(itemIndex)) )
                                {
                                    playerService.playerType = 1;
                                    playerService.setAutoPlay(false);
                                    playerService.seekTo(0);
                                    if (cacheService != null)
                                    {
                                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                    }
                                    updated = true;
                                }
                                else if (cacheService != null)
                                {
                                    cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                    updated = true;
                                }
                                if (updated)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        // Delete cached file
                        case 19:
                        {
                            if (playlist != null)
                            {
                                AudioItem trackItem = playlist.getItem(itemIndex);
                                if (trackItem != null)
                                {
                                    // With the cache service bound the record is deleted directly.
                                    // Otherwise a DELETE intent with the URI is sent.
                                    if (cacheService != null)
                                    {
                                        cacheService.deleteItem(trackItem.uri);
                                    }
                                    else
                                    {
                                        Intent deleteIntent = new Intent("com.lanvotix.jarangoyang.AudioCache.action.DELETE",
                                                                         null,
                                                                         getApplicationContext(),
                                                                         AudioCacheService.class);
                                        deleteIntent.putExtra("com.lanvotix.jarangoyang.extra.FROM_URI", trackItem.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        }

                        default:
                        {
                            return super.onContextItemSelected(item);
                        }
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }



    /**
     * Stores the pending request and shows an explanation dialog. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult takes the
     * request from the fields. Refusing or cancelling drops it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int arg)
    {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int buttonId)
            {
                switch (buttonId)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.lanvotix.jarangoyang"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                    }
                    default:
                    {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        };

        showPermissionDialog(msg, listener, cancelListener);
    }


    /**
     * One listener serves both buttons and tells them apart by button id. The cancel listener
     * covers back presses and outside taps, which press neither button.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Code 50 is the write-settings screen. That screen returns no grant result, so
     * canWriteSettings is checked again. If access now exists and a request is pending, the flow
     * moves on to the storage step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionRequestArg != -1))
                {
                    requestRingtonePermission(permissionRequestCode, permissionRequestArg);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Sets up the list, restores dialog and status state, and decides on autoplay. It then gets a
     * playlist in one of three ways. If the manager is idle and the arrays need expansion, the
     * saved copy is loaded. If the manager is idle and the arrays need no expansion, the playlist
     * is built here. If the manager is busy, the playlist stays null and PlaylistManagerReceiver
     * installs it from the broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio213913_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelId == -1)
        {
            labelId = StationLabels.getDefaultId(this);
        }

        // A local copy that is also set when a fetch was in progress. A recreated activity with
        // either the dialog open or a fetch pending then loads with age 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Bundle keys must match the ones written in onSaveInstanceState.
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            // A restored item lets the progress dialog restart its fetch when the framework
            // prepares it again.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not start the track
            // a second time.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Default autoplay applies only to a fresh start that was not opened from the
        // notification.
        autoPlayPending = ( (savedInstanceState == null) && (!startedFromNotification) );


        if (!Audio213913_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio213913_track_types,
                                                         R.array.Audio213913_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                long maxAgeMillis = 0;
                // Age 0 while track info was showing or being fetched, otherwise one day, which is
                // 86,400,000 ms.
                if ( (this.showingTrackInfo)  ||  (showingTrackInfo) )
                {
                    maxAgeMillis = 0;
                }
                else
                {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, and the adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio213913/playlist_690955_673461_213913";
                expander = expander.fromResources(this,
                                               R.array.Audio213913_track_files,
                                               R.array.Audio213913_track_titles,
                                               R.array.Audio213913_track_descriptions,
                                               R.array.Audio213913_track_types);
                expander.trigger = Playlist.ExpandTrigger.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation these flags came from the bundle. On a fresh start they are
            // computed here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                             R.array.Audio213913_track_types,
                                                             R.array.Audio213913_track_files);
                refreshAvailable = playlistExpandable;
            }

            // A running expansion gets its spinner back, or has it queued until the menu exists.
            if (Audio213913_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Starting rotation for the comparison in onPause.
            rotation = display.getRotation();
        }
    }


    /**
     * The adapter is created on first use and otherwise given the new playlist. The list is
     * scrolled to the row saved by savePlaylistPosition. Pending autoplay runs only if the player
     * is stopped, or paused on a different playlist. Either way the request is then cleared.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context and as both listeners.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                      this,
                                                      this,
                                                      playlist,
                                                      R.layout.audio_list_row_audio213913);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ( (playlist != null)  &&  (playerService != null) )
        {
            boolean samePlaylist;
            if (autoPlayTrack >= 0)
            {
                samePlaylist = (playlist.isSamePlaylist(playerService.getPlaylist()));
                // Example: the player is paused on another screen's playlist, so samePlaylist is
                // false and the track starts. Paused on this playlist, it is left alone.
                if ( (playerService.isStopped())  ||
                        ((playerService.isPaused())  &&  (!samePlaylist)) )
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                samePlaylist = (playlist.isSamePlaylist(playerService.getPlaylist()));
                if ( (playerService.isStopped())  ||
                        ((playerService.isPaused())  &&  (!samePlaylist)) )
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    /**
     * True when the service is known and holds the same playlist as this screen. The receiver and
     * the prev and next buttons use it to pick between the service and the local playlist.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playingPlaylist = ( (playerService != null)  &&
                                    (playlist != null)  &&
                                    (playlist.isSamePlaylist(playerService.getPlaylist())) );
        return (playingPlaylist);
    }


    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * recorded in refreshVisible for onCreateOptionsMenu. The flag is cleared once the view is
     * expanded, so it marks only a request not yet shown.
     */
    private void showRefreshAction()
    {
        refreshVisible = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        }
    }


    /**
     * Settings.System.canWrite exists from API 23. Below that, write access comes from the
     * manifest alone, and true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return (canWriteSettings);
    }


    /**
     * Also clears any request not yet applied, so a later onCreateOptionsMenu does not start the
     * spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshVisible = false;
    }


    /**
     * Stops playback when the activity ends for good. A configuration change sets
     * retainingInstance first, so playback carries on into the new instance. The fetch task is
     * cancelled, and an AsyncTask cancelled this way does not call onPostExecute.
     */
    @Override
    protected void onDestroy()
    {
        if (playerService != null)
        {
            if ( (!retainingInstance)  &&
                 (playerService.isPlaying())  )
            {
                Intent stopIntent = new Intent(playerService.getStopAction(),
                                               null,
                                               this,
                                               playerService.getClass());
                startService(stopIntent);
            }
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        playerService = null;
        super.onDestroy();
    }


    /**
     * If playback is running and the display rotation equals the value recorded in onCreate,
     * playback is stopped. A different rotation leaves it playing. The list position is then saved
     * and retainingInstance is reset.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (playerService != null)
        {
            if (playerService.isPlaying())
            {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    int newRotation = display.getRotation();
                    if (rotation == newRotation)
                    {
                        Intent stopIntent = new Intent(playerService.getStopAction(),
                                                       null,
                                                       this,
                                                       playerService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }
        savePlaylistPosition();
        retainingInstance = false;
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the three receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skipped while the manager is writing the file itself, so two saves do not overlap.
            if (!Audio213913_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSync != null)
        {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // A requested bind is undone whether or not it has connected yet. bindRequested is cleared
        // with it so the next onStart binds again.
        if (bindRequested)
        {
            unbindService(playerConnection);
            connected = false;
            bindRequested = false;
        }
        if (playerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }


    /**
     * Asks the manager to save the playlist to the JSON file. The intent carries only the file
     * name, and the playlist itself is placed with setCurrentPlaylist before the request starts.
     */
    private void savePlaylist()
    {
        final Intent playlistIntent = new Intent("com.lanvotix.jarangoyang.Audio213913.PlaylistManager.action.SAVE",
                                                 null,
                                                 this,
                                                 Audio213913_PlaylistManager.class);
        playlistIntent.putExtra("com.lanvotix.jarangoyang.PlaylistManager.extra.FILENAME", "Audio213913_playlist.json");
        Audio213913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }


    /**
     * Saves the first fully visible row, or 0 when none is fully visible, under listIndex in this
     * activity's preferences. refreshAdapter scrolls back to that row.
     */
    private void savePlaylistPosition()
    {
        int position;
        if (layoutManager != null)
        {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }


    /**
     * Row tap from the adapter. Negative positions, which RecyclerView uses for no position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Back from the background with an expandable playlist. If the manager's stored status is
     * EXPANDED, the playlist is expanded again. If it is SAVED, the saved copy is reloaded with a
     * one-day age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio213913_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Saves the fetch item, the last failed URI, the dialog texts and scroll offset, the refresh
     * flags and the status text. onCreate reads each key back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (dialogView != null)
            {
                View scrollView = dialogView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // Read from the live view only while the dialog shows. Otherwise the key is
                    // left out and onCreate restores 0.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * The framework calls this only while recreating for a configuration change, before onDestroy.
     * The flag keeps onDestroy and onUserLeaveHint from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Runs when the user leaves on purpose, such as by pressing Home. Playback stops unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if ( (playerService != null)  &&  (!retainingInstance)  &&  (playerService.isPlaying()) )
        {
            Intent stopIntent = new Intent(playerService.getStopAction(),
                                           null,
                                           this,
                                           playerService.getClass());
            startService(stopIntent);
        }
    }


    /**
     * Tries the banner again in the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Builds the long-press menu for a valid row. The header is the track title, or a generic
     * title when the item is null. Each allowed action is added with its group id (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the row index as item id, which onContextItemSelected
     * decodes. The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(itemIndex))
            {
                AudioItem trackItem = playlist.getItem(itemIndex);
                if (trackItem != null)
                {
                    menu.setHeaderTitle(trackItem.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed  &&  hasTelephony())
                {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Only PHONE_TYPE_NONE counts as having no phone. With no TelephonyManager the device is
     * assumed to have one.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return (hasTelephony);
    }



    /**
     * Transport buttons. Play hands the playlist to the service and starts its current index.
     * Pause and stop send actions to the service. Prev and next go to the service when it plays
     * this playlist; otherwise they only move the local index and redraw. The repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast each time.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (playerService != null)
                {
                    // Handing over the playlist first makes the index below refer to this screen's
                    // list.
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 1;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Nothing plays, so only the highlighted row moves.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode;
                String progressMsg;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    progressMsg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    progressMsg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Example: a stored ONE_TRACK becomes ALL_TRACKS, with the repeating_all_songs
                // toast.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.RepeatMode repeatMode = null;
                switch (oldRepeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String progressMsg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, progressMsg);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String progressMsg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, progressMsg);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String progressMsg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, progressMsg);
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

}
