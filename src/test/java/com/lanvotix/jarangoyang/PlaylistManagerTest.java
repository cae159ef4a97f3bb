/*
 * Drives each PlaylistManager variant through a Manager record of method references, because the
 * variants expose the same operations under different static names. start registers one receiver
 * for five broadcast actions under the manager's prefix and builds the IntentService; handle then
 * calls its protected onHandleIntent by reflection on the test thread and idles the main looper,
 * so LocalBroadcastManager delivers what was sent. broadcasts drains what was received into names
 * with an optional status, and each test asserts the exact sequence. tearDown unregisters the
 * receiver and destroys every service built.
 */
package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Drives the playlist managers with the intents their screens send and checks the local
 * broadcasts they answer with.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of every extra key the managers read and write, completed with FILENAME, STATUS,
	 * MAX_AGE_MILLISECS and the like.
	 */
	private static final String EXTRA = "com.lanvotix.jarangoyang.PlaylistManager.extra.";

	/** A manager with the static calls its screen makes. */
	private static class Manager {
		final Class<? extends IntentService> type;
		final String screen;
		final Supplier<String> prefix;
		final Function<ContextWrapper, PlaylistStatus> status;
		final Consumer<Playlist> setPlaylist;
		final Supplier<Playlist> getPlaylist;
		final BiFunction<Context, String, Intent> loadIntent;

		Manager(Class<? extends IntentService> type, Supplier<String> prefix, Function<ContextWrapper, PlaylistStatus> status,
				Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist, BiFunction<Context, String, Intent> loadIntent) {
			this.type = type;
			// Strips the suffix: Audio213912_PlaylistManager gives Audio213912, the screen name
			// used below for file names, resource names and the seed key.
			this.screen = type.getSimpleName().replace("_PlaylistManager", "");
			this.prefix = prefix;
			this.status = status;
			this.setPlaylist = setPlaylist;
			this.getPlaylist = getPlaylist;
			this.loadIntent = loadIntent;
		}
	}

	/**
	 * One entry per variant; index 1 is the Audio213912 one taken as M912.
	 */
	private static final Manager[] MANAGERS = {
		new Manager(Audio213910_PlaylistManager.class, Audio213910_PlaylistManager::getPrefix, Audio213910_PlaylistManager::readStatus,
				Audio213910_PlaylistManager::setCurrentPlaylist, Audio213910_PlaylistManager::getCurrentPlaylist, Audio213910_PlaylistManager::createLoadIntent),
		new Manager(Audio213912_PlaylistManager.class, Audio213912_PlaylistManager::getActionPrefix, Audio213912_PlaylistManager::readStatus,
				Audio213912_PlaylistManager::setLoadedPlaylist, Audio213912_PlaylistManager::getLoadedPlaylist, Audio213912_PlaylistManager::createLoadIntent),
		new Manager(Audio213913_PlaylistManager.class, Audio213913_PlaylistManager::getActionPrefix, Audio213913_PlaylistManager::readStatus,
				Audio213913_PlaylistManager::setCurrentPlaylist, Audio213913_PlaylistManager::getCurrentPlaylist, Audio213913_PlaylistManager::createLoadIntent),
		new Manager(Audio213914_PlaylistManager.class, Audio213914_PlaylistManager::getActionPrefix, Audio213914_PlaylistManager::getStatus,
				Audio213914_PlaylistManager::setCurrentPlaylist, Audio213914_PlaylistManager::getCurrentPlaylist, Audio213914_PlaylistManager::createLoadIntent),
		new Manager(Audio213915_PlaylistManager.class, Audio213915_PlaylistManager::getPackagePrefix, Audio213915_PlaylistManager::getStatus,
				Audio213915_PlaylistManager::setCurrentPlaylist, Audio213915_PlaylistManager::getCurrentPlaylist, Audio213915_PlaylistManager::createLoadIntent),
		new Manager(Audio213916_PlaylistManager.class, Audio213916_PlaylistManager::getActionPrefix, Audio213916_PlaylistManager::getStatus,
				Audio213916_PlaylistManager::setCurrentPlaylist, Audio213916_PlaylistManager::getCurrentPlaylist, Audio213916_PlaylistManager::createLoadIntent),
		new Manager(Audio213990_PlaylistManager.class, Audio213990_PlaylistManager::getActionPrefix, Audio213990_PlaylistManager::readStatus,
				Audio213990_PlaylistManager::setCurrentPlaylist, Audio213990_PlaylistManager::getCurrentPlaylist, Audio213990_PlaylistManager::createLoadIntent),
		new Manager(Audio213994_PlaylistManager.class, Audio213994_PlaylistManager::getActionPrefix, Audio213994_PlaylistManager::readStatus,
				Audio213994_PlaylistManager::setCurrentPlaylist, Audio213994_PlaylistManager::getCurrentPlaylist, Audio213994_PlaylistManager::createLoadIntent),
		new Manager(Audio307849_PlaylistManager.class, Audio307849_PlaylistManager::getActionPrefix, Audio307849_PlaylistManager::getStatus,
				Audio307849_PlaylistManager::setCurrentPlaylist, Audio307849_PlaylistManager::getCurrentPlaylist, Audio307849_PlaylistManager::createLoadIntent),
		new Manager(Audio362992_PlaylistManager.class, Audio362992_PlaylistManager::getActionPrefix, Audio362992_PlaylistManager::readStatus,
				Audio362992_PlaylistManager::setCurrentPlaylist, Audio362992_PlaylistManager::getCurrentPlaylist, Audio362992_PlaylistManager::createLoadIntent),
	};

	/** The expandable screen's manager, for the single-manager tests. */
	private static final Manager M912 = MANAGERS[1];
	/**
	 * The same name the first test derives for M912 from m.screen + "_playlist.json".
	 */
	private static final String FILE = "Audio213912_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by receiver and emptied by each call to broadcasts().
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Every service start built, so tearDown can destroy them all.
	 */
	private final List<ServiceController<? extends IntentService>> started = new ArrayList<ServiceController<? extends IntentService>>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@After
	public void tearDown() {
		// receiver is shared, so this one call removes every filter that earlier start calls
		// registered for it.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends IntentService> controller : started)
			controller.destroy();
	}

	/** Creates the manager and listens to its broadcasts as a screen does. */
	private ServiceController<? extends IntentService> start(Manager m) {
		IntentFilter filter = new IntentFilter();
		// Gives actions such as prefix + "broadcast.PLAYLIST_LOADED"; only these five are heard.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(m.prefix.get() + "broadcast." + name);
		// A filter must hold every category an intent carries, so this lets broadcasts that carry
		// the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// create() only: onStartCommand is never called, so the IntentService's worker gets no
		// intents and handle runs them synchronously instead.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
		started.add(controller);
		return controller;
	}

	/** Runs the intent on the manager as its worker thread would, then delivers the broadcasts. */
	private void handle(ServiceController<? extends IntentService> controller, Intent intent) throws Exception {
		// onHandleIntent is protected on IntentService; invoking the base declaration through
		// reflection still reaches each variant's override by dynamic dispatch.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(controller.get(), intent);
		// LocalBroadcastManager posts sends to a main-thread handler; without this idle received
		// would stay empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent intent(Manager m, String action, String filename) {
		// Explicit intent to the manager class, with action prefix + "action." + NAME; a null
		// filename still puts a FILENAME extra, holding null.
		return new Intent(m.prefix.get() + "action." + action, null, app, m.type).putExtra(EXTRA + "FILENAME", filename);
	}

	/** The screen's EXPAND: its seed playlist in the manager, its four arrays and a save after. */
	private Intent expand(Manager m, String filename) {
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		// For Audio213912, substring(5) drops "Audio" and the key becomes
		// Audio213912/playlist_690955_673461_213912.
		seed.key = m.screen + "/playlist_690955_673461_" + m.screen.substring(5);
		// The seed goes in through the manager's static setter before the intent is handled.
		m.setPlaylist.accept(seed.build());
		Intent intent = intent(m, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String[] extra : new String[][] { { "FILES_RES_ID", "files" }, { "TITLES_RES_ID", "titles" },
				{ "DESCRIPTIONS_RES_ID", "descriptions" }, { "TRACK_TYPES_RES_ID", "types" } })
			intent.putExtra(EXTRA + extra[0], app.getResources().getIdentifier(m.screen + "_track_" + extra[1], "array", app.getPackageName()));
		return intent;
	}

	/** The broadcasts received, each as its name and, where it has one, its status. */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : received) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// replaceFirst drops everything up to "broadcast.", so prefix.broadcast.ERROR with
			// status ERROR_SAVING reads "ERROR:ERROR_SAVING".
			names.add(intent.getAction().replaceFirst(".*broadcast\\.", "") + (status != null ? ":" + status : ""));
		}
		// Cleared so the next call returns only what arrived after this one.
		received.clear();
		return names;
	}

	private static List<String> tracks(Playlist playlist) {
		List<String> tracks = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			// One string per track, so uri, title, description and source are all compared in a
			// single list equality.
			tracks.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.source);
		}
		return tracks;
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsItsScreensPlaylist() throws Exception {
		// Every data source reports a 1000 ms duration with no preparation delay, for any
		// MediaPlayer that opens a track.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		for (Manager m : MANAGERS) {
			String file = m.screen + "_playlist.json";
			ServiceController<? extends IntentService> manager = start(m);
			handle(manager, expand(m, file));
			// The screen name is the assertion message, so a failure names its variant.
			assertEquals(m.screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
			assertEquals(m.screen, PlaylistStatus.SAVED, m.status.apply(app));
			List<String> expanded = tracks(m.getPlaylist.get());
			// At least two tracks, since the play intent below asks for index 1.
			assertTrue(m.screen, expanded.size() >= 2);
			// a play intent for the list, as a finished download sends it, plays the expanded list
			Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
					.putExtra(AudioService.EXTRA_PLAYLIST_ID, m.getPlaylist.get().id).putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
			// startCommand(0, 1) hands the play intent to onStartCommand with flags 0 and start id
			// 1.
			ServiceController<AudioService> player = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
			// The player is given only the playlist's id, yet must hold the same tracks the
			// manager expanded.
			assertEquals(m.screen, expanded, tracks(player.get().getPlaylist()));
			player.destroy();

			// Clearing the in-memory playlist makes the load below prove its tracks came from the
			// file.
			m.setPlaylist.accept(null);
			handle(manager, m.loadIntent.apply(app, file));
			assertEquals(m.screen, Arrays.asList("PLAYLIST_LOADED"), broadcasts());
			assertEquals(m.screen, PlaylistStatus.FRESH, m.status.apply(app));
			assertEquals(m.screen, expanded, tracks(m.getPlaylist.get()));
		}
	}

	@Test
	public void aLoadWithNothingSavedOrAnOldFileIsNotLoaded() throws Exception {
		ServiceController<? extends IntentService> manager = start(M912);
		// Expected answers in order: a load before any save is NOT_FOUND; the expand saves; a 1 ms
		// max age on a file 5 ms old is STALE; the unreadable file leaves LOADING.
		handle(manager, M912.loadIntent.apply(app, FILE));
		handle(manager, expand(M912, FILE));
		// The sleep makes the saved file older than the 1 ms max age passed next.
		Thread.sleep(5);
		handle(manager, M912.loadIntent.apply(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		// a file that holds no playlist stops the loader without a throw: the status stays LOADING
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		handle(manager, M912.loadIntent.apply(app, FILE));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE",
				"PLAYLIST_NOT_LOADED:LOADING"), broadcasts());
	}

	@Test
	public void saveWritesTheFileAndAnEmptyFileNameIsAnError() throws Exception {
		ServiceController<? extends IntentService> manager = start(M912);
		handle(manager, expand(M912, ""));
		handle(manager, intent(M912, "SAVE", FILE));
		assertTrue(new File(app.getFilesDir(), FILE).isFile());
		handle(manager, intent(M912, "SAVE", ""));
		handle(manager, intent(M912, "LOAD", ""));
		// The empty-name SAVE and LOAD answer ERROR broadcasts whose STATUS is ERROR_SAVING and
		// ERROR_LOADING; the status read afterwards is the last of them.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR:ERROR_SAVING", "ERROR:ERROR_LOADING"), broadcasts());
		assertEquals(PlaylistStatus.ERROR_LOADING, M912.status.apply(app));
	}

	@Test
	public void aCancelWhileLoadingReportsCancelledLoading() throws Exception {
		final ServiceController<? extends IntentService> manager = start(M912);
		handle(manager, expand(M912, FILE));
		// Drains the expand and save answers, so only the load's are checked.
		broadcasts();
		// The CANCEL comes in on the main thread once the load has begun.
		SharedPreferences.OnSharedPreferenceChangeListener cancelOnLoading = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// On this thread the listener fires inside the manager's write, so when LOADING is
				// stored a CANCEL starts while onHandleIntent is still running the load.
				if ("LOADING".equals(prefs.getString(key, null)))
					manager.withIntent(intent(M912, "CANCEL", null)).startCommand(0, 2);
			}
		};
		// The listener only sees writes to this same prefs file.
		SharedPreferences prefs = app.getSharedPreferences("com.lanvotix.jarangoyang.Audio213912.PlaylistManager", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(cancelOnLoading);
		handle(manager, M912.loadIntent.apply(app, FILE));
		prefs.unregisterOnSharedPreferenceChangeListener(cancelOnLoading);
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts());
	}

	@Test
	public void aFolderTrackExpandsIntoTheSoundsOfThatAssetFolder() throws Exception {
		// Audio213912's arrays count as expandable and Audio213913's do not, which is why the
		// folder check uses M912.
		assertTrue(Playlist.isExpandable(app, R.array.Audio213912_track_types, R.array.Audio213912_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio213913_track_types, R.array.Audio213913_track_files));
		handle(start(M912), expand(M912, ""));
		Playlist playlist = M912.getPlaylist.get();
		// The first asset stays as listed; the folder entry becomes one track per file under
		// more/, high then mid, each titled by its file name without extension and sharing the
		// folder entry's description.
		assertEquals(Arrays.asList("tone_low.wav|Low tone|A short low beep.|ASSET",
				"more/tone_high.wav|tone_high|The sounds in the more folder.|ASSET",
				"more/tone_mid.wav|tone_mid|The sounds in the more folder.|ASSET"), tracks(playlist));
		for (int i = 0; i < playlist.size(); i++)
			app.getAssets().open(playlist.folder + "/" + playlist.getUri(i)).close();
	}
}
