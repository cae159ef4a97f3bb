/*
 * Drives one playlist screen. onCreate asks Audio362992_PlaylistManager to load the saved
 * playlist, and PlaylistManagerReceiver then shows the loaded or expanded list or starts an
 * expand. A tapped row is played by the bound AudioService. A context-menu choice stores the row's
 * item in pendingTrackItem and shows dialog 3, whose preparation starts a lookup. That lookup's
 * callback or posted runnable fills the trackInfo fields and shows dialog 2. onStop hands the
 * playlist over for saving, unbinds and unregisters, and onStart renews the binding and the
 * receiver.
 */
package com.lanvotix.jarangoyang;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio player screen: lists the playlist its manager loads (or expands from the screen's
 * arrays), plays a tapped row in AudioService and shows a row's track info from its context menu.
 */
public class Audio362992 extends AndromoActivity implements PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * The same name goes with load, save and expand, so all three work on one saved playlist file.
	 */
	private static final String FILENAME = "Audio362992_playlist.json";
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Shows the playlist the manager loaded or expanded; when none could be loaded, the manager
	 * expands it from the screen's arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio362992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				// Reached for both the loaded and the expanded broadcast; a new adapter is set so
				// the list shows the manager's current playlist.
				playlist = Audio362992_PlaylistManager.getCurrentPlaylist();
				recyclerView.setAdapter(new PlaylistAdapter(Audio362992.this, Audio362992.this, Audio362992.this, playlist, R.layout.audio_list_row_audio362992));
			}
		}
	}

	/**
	 * Created on the main thread; runnables posted from onPrepareDialog run only after
	 * showDialog(3) has returned.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Null until the connection callback arrives and again after a disconnect; onItemClick ignores
	 * taps while it is null.
	 */
	private AudioService audioService;
	/**
	 * Guards bind and unbind so each happens at most once per start and stop.
	 */
	private boolean audioBound;
	/**
	 * Null until dialog 2 is first created; until then updateTrackInfoViews and
	 * prepareTrackInfoDialog do nothing.
	 */
	private View trackInfoView;
	/** The lookup under way and its track, while dialog 3 shows. */
	TrackInfoTask<?> pendingTask;
	AudioItem pendingTrackItem;
	/** The uri of the stream whose status could not be had; it is not asked for again. */
	String lastFailedUri;
	/** True while dialog 2 shows the fields below. */
	boolean trackInfoShowing;
	/**
	 * These fields are written by showTrackInfo and the callback and runnable classes before
	 * showDialog(2). They are read by updateTrackInfoViews, where null or empty hides a part.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio362992_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// the screen keeps the theme's toolbar colours
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here because onStart and onStop use it to register and unregister the receiver.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio362992_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// A load or expand already under way answers through the receiver.
		if (!Audio362992_PlaylistManager.isLoading(this)) {
			Intent intent = new Intent(Audio362992_PlaylistManager.ACTION_LOAD, null, this, Audio362992_PlaylistManager.class);
			intent.putExtra(Audio362992_PlaylistManager.EXTRA_PLAYLIST_FILENAME, FILENAME);
			// a saved playlist up to a day old is used
			intent.putExtra(Audio362992_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			startService(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!audioBound) {
			Intent intent = new Intent("com.lanvotix.jarangoyang.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lanvotix.jarangoyang.extra.PLAYER_TYPE", 0);
			// bindService returns false when it cannot bind; audioBound then stays false and
			// onStop does not unbind.
			audioBound = bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		IntentFilter filter = new IntentFilter(Audio362992_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio362992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio362992_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A new receiver is registered here and unregistered in onStop, so playlist broadcasts
		// arrive only while the screen is started.
		playlistReceiver = new PlaylistManagerReceiver();
		broadcastManager.registerReceiver(playlistReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expand saves on its own.
		if (playlist != null && !Audio362992_PlaylistManager.isSaving(this)) {
			Intent intent = new Intent(Audio362992_PlaylistManager.ACTION_SAVE, null, this, Audio362992_PlaylistManager.class);
			intent.putExtra(Audio362992_PlaylistManager.EXTRA_PLAYLIST_FILENAME, FILENAME);
			// the manager saves the playlist it holds
			Audio362992_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
		}
		// audioBound is reset so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
		}
		broadcastManager.unregisterReceiver(playlistReceiver);
	}

	@Override
	protected void onDestroy() {
		// A lookup still running is cancelled and the pending fields cleared before the activity
		// goes away.
		if (pendingTask != null)
			pendingTask.cancel(true);
		clearPendingTrackInfo();
		super.onDestroy();
	}

	/**
	 * Hands the manager an empty playlist with the screen's key and asks it to fill it from the
	 * arrays and save it.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio362992/playlist_690955_673461_362992";
		expander.ownerClass = getClass().getName();
		// The empty playlist must be the manager's current one before the expand intent is sent,
		// because the expand fills that playlist.
		Audio362992_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = new Intent(Audio362992_PlaylistManager.ACTION_EXPAND, null, this, Audio362992_PlaylistManager.class);
		intent.putExtra(Audio362992_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio362992_track_files);
		intent.putExtra(Audio362992_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio362992_track_titles);
		intent.putExtra(Audio362992_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio362992_track_descriptions);
		intent.putExtra(Audio362992_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio362992_track_types);
		intent.putExtra(Audio362992_PlaylistManager.EXTRA_PLAYLIST_FILENAME, FILENAME);
		intent.putExtra(Audio362992_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// A tap is ignored before the service is bound or when the row is outside the playlist.
		if (audioService == null || !playlist.isValidIndex(position))
			return;
		// the playlist waits for the play intent
		audioService.setAutoPlay(false);
		audioService.setPlaylist(playlist);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		// The row position is the track index; row 4 plays playlist item 4.
		intent.putExtra("com.lanvotix.jarangoyang.extra.TRACK_INDEX", position);
		startService(intent);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist.getItem(position);
		// With no item at that row, no entry is added.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id is the row position, so onContextItemSelected gets the item back: row 4
			// gives id 4 and playlist item 4.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Group 6 opens dialog 3; preparing it starts the lookup for pendingTrackItem.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != 6)
			return super.onContextItemSelected(item);
		// Set before showDialog(3) because onPrepareDialog reads it to start the lookup; a null
		// item leads to the error runnable.
		pendingTrackItem = playlist.getItem(item.getItemId());
		showDialog(3);
		return true;
	}

	/**
	 * Dialog 2 shows the track info, dialog 3 the progress of its lookup; cancelling 3 cancels
	 * the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Kept in a field so updateTrackInfoViews and prepareTrackInfoDialog can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so onPrepareDialog refills
								// dialog 2 only while it is meant to be open.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel stops the lookup and forgets it; removeDialog makes the next
						// showDialog(3) build a new progress dialog.
						if (pendingTask != null)
							pendingTask.cancel(true);
						clearPendingTrackInfo();
						removeDialog(3);
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Preparing dialog 3 starts the lookup: a stream's status page, unless the stream's status
	 * could not be had before, or an asset's or a file's tags. Preparing dialog 2 fills it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Refilled here as well because on its first showing dialog 2 is created after the
			// fields were set, when trackInfoView was still null.
			if (trackInfoShowing)
				updateTrackInfoViews();
			return;
		}
		if (id != 3)
			return;
		AudioItem item = pendingTrackItem;
		if (item == null) {
			// Posted rather than run, so removeDialog(3) happens after dialog 3 has been shown.
			handler.post(new Audio362992InfoErrorRunnable(this));
		} else if (item.source.isStream()) {
			// lastFailedUri starts null and equals(null) is false, so a stream's first lookup
			// always goes out.
			if (!item.uri.equals(lastFailedUri)) {
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio362992RemoteInfoCallback(this, item));
				pendingTask = task;
				task.execute(item.uri);
			} else {
				handler.post(new Audio362992NoInfoRunnable(this, item));
			}
		} else if (item.isAsset()) {
			AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio362992LocalInfoCallback(this, item));
			pendingTask = task;
			try {
				// With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; with an
				// empty folder it is just "a.mp3".
				task.execute(getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri));
			} catch (IOException e) {
				// The task never ran, so the pending fields are cleared here before the error is
				// posted.
				clearPendingTrackInfo();
				handler.post(new Audio362992InfoErrorRunnable(this));
			}
		} else {
			// Neither stream nor asset: the uri is handed to the file task as it is.
			FileTrackInfoTask task = new FileTrackInfoTask(new Audio362992LocalInfoCallback(this, item));
			pendingTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * Shows a stream's status in dialog 2: the song after the track's title and the status
	 * lines; without a status only the title and the description.
	 */
	void showTrackInfo(AudioItem item, DialogResult result) {
		removeDialog(3);
		clearPendingTrackInfo();
		String separator = System.getProperty("line.separator");
		trackInfoTitle = item.title;
		trackInfoShoutcast = "";
		// Null and the DialogResult.empty() object both mean no status: only the title and the
		// description are shown.
		if (result != null && result != DialogResult.empty()) {
			if (result.getTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + result.getTitle();
			// A nonzero online value picks the online text; the other status lines follow, one per
			// line.
			trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		// The fields are filled and the views updated before showDialog(2). If the dialog does not
		// exist yet, onPrepareDialog fills it, because trackInfoShowing is true by then.
		updateTrackInfoViews();
		trackInfoShowing = true;
		prepareTrackInfoDialog();
		showDialog(2);
	}

	/** The lookup is over: a cancel of dialog 3 no longer has one to cancel. */
	void clearPendingTrackInfo() {
		pendingTask = null;
		pendingTrackItem = null;
	}

	/** Opens dialog 2 scrolled to the top, also when it showed another track before. */
	void prepareTrackInfoDialog() {
		if (trackInfoView != null)
			trackInfoView.scrollTo(0, 0);
	}

	/**
	 * Fills dialog 2 from the fields; a part without text is hidden with its heading and line.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView == null)
			return;
		TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
		// A null or empty title shows the track_has_no_title text instead.
		title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		showPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showPart(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showPart(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showPart(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showPart(int headingId, int lineId, int textId, String text) {
		// Artist "Band" shows heading, line and text; an empty or null artist hides all three.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView view = (TextView)trackInfoView.findViewById(textId);
		// The text is set even when hidden, so no old text stays behind.
		view.setText(text);
		view.setVisibility(visibility);
	}
}
