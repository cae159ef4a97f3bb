/*
 * Holds an ordered list of AudioItem tracks with a selected index and repeat and shuffle modes,
 * and works out the order of play from them. PlaylistExpander gathers tracks from parallel arrays,
 * listing folder entries from assets or from the device, and build() copies them with its metadata
 * into a new Playlist. PlaylistLoader writes a playlist as one JSON object, and reads it back when
 * load() is followed by toPlaylist(). The METADATA names tie these classes together: they are read
 * and written by reflection, so each must be a public field of the same type on both Playlist and
 * PlaylistExpander.
 */
package com.lanvotix.jarangoyang;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the selected track and the repeat and shuffle modes. Built by
 * PlaylistExpander from a screen's resource arrays, kept in a JSON file by PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum AdvanceReason { MANUAL }

	public enum ExpandTrigger { MANUAL, AUTOMATIC }

	/** The track type whose file entry names a folder; its sounds are listed when expanding. */
	static final String TYPE_FOLDER = "folder";

	/** Playlist facts that the managers carry through an expand and the file keeps. */
	static final String[] METADATA = { "description", "author", "category", "version", "image", "info",
			"annotation", "folderPath", "rootName", "rootPath", "sortOrder", "type", "flags", "language",
			"fileDir", "mode", "ownerKey", "extra", "isOnDevice", "hasAlbumArt", "isExplicit", "isPublic" };

	/**
	 * Compared by isSamePlaylist; when built, it is the expander's key, whose part before the last
	 * slash became folder.
	 */
	public String id;
	public String title;
	/** The asset folder of the tracks; empty for assets at the top. */
	public String folder = "";
	/** The class name of the screen the playlist belongs to. */
	public String ownerClass;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * The player's state while the playlist is in the player, so the adapter can draw the
	 * playing or paused row.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * Filled by copyMetadata from the expander or, on load, from the file's metadata object; a
	 * null field is left out of the file and stays null when loaded.
	 */
	public String description, author, category, version, image, info, annotation, folderPath, rootName,
			rootPath, sortOrder, type, flags, language, fileDir, mode, ownerKey, extra;
	public boolean isOnDevice, hasAlbumArt, isExplicit, isPublic;

	/**
	 * Filled once, by build() or toPlaylist(); nothing else adds to it.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no track is selected; setCurrentIndex keeps the value in range or sets -1, while
	 * toPlaylist takes the saved value as stored.
	 */
	private int currentIndex = -1;
	/** The order of play while shuffle is on, as item indexes; made on first need. */
	private List<Integer> shuffledOrder;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Out of range gives null, so callers check the result rather than the index.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An index outside 0..size()-1, such as 5 in a playlist of 3, clears the selection to -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// Without the -1 test, isCurrentIndex(-1) would be true whenever nothing is selected.
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins, so duplicate tracks give the lowest index.
			if (items.get(i).matches(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri finds nothing and gives -1.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/** Playlists with the same id are versions of one screen's list; null is never the same. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** True only for this very playlist. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** Selects the next track; after the last one it wraps only when repeating all tracks. */
	public void advance(AdvanceReason reason) {
		// When nextIndex gives -1, that is at the end without repeat-all, the last track stays
		// selected.
		int next = nextIndex();
		if (next != -1)
			currentIndex = next;
	}

	/** Selects the track before; the first one stays selected. */
	public void previous() {
		List<Integer> order = playOrder();
		// With nothing selected, indexOf gives -1 and nothing changes; while shuffling, the step
		// goes back through the shuffled order, not the item indexes.
		int position = order.indexOf(currentIndex);
		if (position > 0)
			currentIndex = order.get(position - 1);
	}

	/**
	 * The track after the current one in the order of play; after the last, the first only when
	 * repeating all tracks, else -1.
	 */
	public int nextIndex() {
		List<Integer> order = playOrder();
		// With nothing selected the position becomes 0, so the first track in order comes next.
		// Sequential with 3 tracks and track 2 selected: position 3 equals the size, so ALL_TRACKS
		// gives 0 and other modes give -1. Shuffled as [2,0,1] with track 0 selected: position 2
		// gives track 1.
		int position = order.indexOf(currentIndex) + 1;
		if (position < order.size())
			return order.get(position);
		// An empty list gives -1 even when repeating all tracks.
		return repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty() ? order.get(0) : -1;
	}

	/** Puts the tracks in a new random order of play, which is followed while shuffle is on. */
	public void shuffle() {
		// Every index from 0 to size()-1 appears exactly once, so a shuffled pass plays each track
		// once.
		shuffledOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			shuffledOrder.add(i);
		Collections.shuffle(shuffledOrder);
	}

	/** The same tracks in the same places. */
	public boolean hasSameItems(Playlist other) {
		// Order counts: the same tracks in another order are not the same items.
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i)))
				return false;
		}
		return true;
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A missing order, or one whose length no longer matches the items, is made anew;
			// otherwise every call returns the same shuffled list.
			if (shuffledOrder == null || shuffledOrder.size() != items.size())
				shuffle();
			return shuffledOrder;
		}
		// The sequential order is the indexes 0..size()-1, built fresh on each call.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * A playlist with a folder track lists that folder's sounds, which the playlist manager does
	 * on its worker thread; any other playlist is built at once.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		// Both conditions must hold: a playlist with no file entries gives false even when a type
		// is folder.
		return res.getStringArray(filesResId).length > 0 && Arrays.asList(types).contains(TYPE_FOLDER);
	}

	/**
	 * Builds a playlist from four parallel arrays of track files, titles, descriptions and types.
	 */
	public static class PlaylistExpander {

		/**
		 * Becomes the playlist's id; its part before the last slash names the asset folder.
		 */
		public String key;
		public String ownerClass;
		public ExpandTrigger trigger = ExpandTrigger.MANUAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public String description, author, category, version, image, info, annotation, folderPath, rootName,
				rootPath, sortOrder, type, flags, language, fileDir, mode, ownerKey, extra;
		public boolean isOnDevice, hasAlbumArt, isExplicit, isPublic;

		/**
		 * Needed to list assets; when it is null, folder entries are listed from the device only.
		 */
		private Context context;
		String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that values written on the worker are seen by reads and by cancel() on
		 * another thread.
		 */
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
			this.context = context;
		}

		/** The context lists the assets of a folder track. */
		public PlaylistExpander(Context context, String id, String title) {
			this.context = context;
			this.key = id;
			this.title = title;
		}

		/**
		 * Replaces the context given to the constructor; the title, description and type arrays
		 * may be shorter than the file array, since addTracks pads them with empty strings.
		 */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			this.context = context;
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds a track for each entry; a folder entry adds each sound in that folder of the
		 * playlist's assets or, when it has none there, in that folder on the device. A missing title or
		 * description is empty.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				// cancel() is checked before each entry, so the entry being listed finishes and
				// the tracks added so far stay.
				for (int i = 0; i < files.length && !cancelled; i++) {
					String title = i < titles.length ? titles[i] : "";
					String description = i < descriptions.length ? descriptions[i] : "";
					String type = i < types.length ? types[i] : "";
					// A folder entry's title is not used: each sound takes its title from its own
					// file name.
					if (TYPE_FOLDER.equals(type))
						addFolder(files[i], description);
					else
						items.add(new AudioItem(files[i], title, description, AudioItem.Source.fromType(type)));
				}
			} finally {
				// In finally, so an exception from an entry still leaves isRunning() false.
				running = false;
			}
			return this;
		}

		private void addFolder(String path, String description) {
			String[] names = null;
			if (context != null) {
				try {
					String folder = folder();
					// Asset paths are relative to the key's folder: with key "Audio1/playlist_1"
					// and entry "rain", the folder "Audio1/rain" is listed, yet each track's uri
					// is "rain/" plus the name.
					names = context.getAssets().list(folder.length() > 0 ? folder + "/" + path : path);
				} catch (IOException e) {
					// A folder that cannot be listed counts as empty, so the device folder is
					// tried next.
					names = null;
				}
			}
			// An empty asset listing also falls back to the device folder.
			if (names != null && names.length > 0) {
				// Sorted by name, so the track order does not depend on the order of the listing.
				Arrays.sort(names);
				for (String name : names) {
					items.add(new AudioItem(path + "/" + name, titleOf(name), description, AudioItem.Source.ASSET));
				}
				return;
			}
			// listFiles() returns null when the path is not a folder that can be read; then the
			// entry adds nothing.
			File[] files = new File(path).listFiles();
			if (files == null)
				return;
			Arrays.sort(files);
			for (File file : files) {
				// Sub-folders are skipped; only plain files become tracks, each under its full
				// path.
				if (file.isFile())
					items.add(new AudioItem(file.getPath(), titleOf(file.getName()), description, AudioItem.Source.FILE));
			}
		}

		private static String titleOf(String name) {
			int dot = name.lastIndexOf('.');
			// "rain.mp3" gives "rain" and "a.b.ogg" gives "a.b"; a name whose only dot is its
			// first character, as ".nomedia", is kept whole.
			return dot > 0 ? name.substring(0, dot) : name;
		}

		/** The key's folder part: "Audio1/playlist_1" keeps its sounds in asset folder "Audio1". */
		private String folder() {
			int slash = key != null ? key.lastIndexOf('/') : -1;
			// A key with no slash, or with a slash only at the start, gives an empty folder.
			return slash > 0 ? key.substring(0, slash) : "";
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.title = title;
			playlist.folder = folder();
			playlist.ownerClass = ownerClass;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// Copies the references into the playlist's own list, so tracks the expander adds
			// later do not reach a playlist already built.
			playlist.items.addAll(items);
			// A METADATA name missing from either class makes this throw IllegalStateException.
			copyMetadata(this, playlist);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Adding tracks now. */
		public boolean isRunning() {
			return running;
		}

		/** Created, with no tracks added yet. */
		public boolean isPending() {
			// False once any track has been added, while tracks are being added, and after
			// cancel().
			return !running && !cancelled && items.isEmpty();
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder; the file keeps its save time.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Written from the main thread to cancel while the worker runs. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the opened file was saved, in epoch milliseconds. */
		public long timestamp;

		/**
		 * Set only by the constructor that takes a playlist; save() needs it.
		 */
		private Playlist playlist;
		/**
		 * Kept by load() for toPlaylist(), which returns null until a load has parsed a file.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Opens and parses the file; a missing file throws FileNotFoundException, an unreadable
		 * one IOException. A file that is read but holds no playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int n;
					// The state is checked before each chunk of up to 8192 bytes is kept, so a
					// cancel from the main thread stops the read early.
					while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				// A cancelled load keeps state CANCELLED and leaves json as it was.
				if (state == LoaderState.CANCELLED)
					return;
				// The whole file is decoded as UTF-8 before parsing; a file without a numeric
				// timestamp fails here with JSONException.
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = LoaderState.LOADED;
			} catch (IOException e) {
				// A missing or unreadable file puts the loader back to IDLE, not FAILED, and
				// passes the error on.
				state = LoaderState.IDLE;
				throw e;
			} catch (JSONException e) {
				// Bad JSON is not thrown: callers learn of it from hasFailed().
				state = LoaderState.FAILED;
			}
		}

		public Playlist toPlaylist(Context context) throws IOException {
			if (json == null)
				return null;
			try {
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", "");
				p.ownerClass = json.optString("ownerClass", null);
				// A mode name that is no constant throws IllegalArgumentException, which is caught
				// below like a JSON error.
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", ""),
							t.optString("description", ""), AudioItem.Source.valueOf(t.getString("source")));
					p.items.add(item);
				}
				// The saved index is taken as stored, or -1 when absent.
				p.currentIndex = json.optInt("currentIndex", -1);
				JSONObject meta = json.optJSONObject("metadata");
				for (String name : METADATA) {
					// Values are set by reflection as JSON gives them: a string goes into a String
					// field and a boolean into a boolean field, while a value of another type
					// throws IllegalArgumentException and fails the load.
					if (meta != null && meta.has(name))
						Playlist.class.getField(name).set(p, meta.get(name));
				}
				return p;
			} catch (JSONException | ReflectiveOperationException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				// Every parsing failure marks the loader FAILED and reaches the caller as an
				// IOException that wraps the cause.
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			// Needs the playlist given to the constructor.
			state = LoaderState.SAVING;
			try {
				JSONObject out = new JSONObject();
				// The time of saving, which load() later reads into timestamp.
				out.put("timestamp", System.currentTimeMillis());
				// Android's JSONObject.put leaves a key out when its value is null, and optString
				// then reads it back as null.
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("folder", playlist.folder);
				out.put("ownerClass", playlist.ownerClass);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("source", item.source.name());
					tracks.put(t);
				}
				out.put("items", tracks);
				JSONObject meta = new JSONObject();
				for (String name : METADATA)
					meta.putOpt(name, Playlist.class.getField(name).get(playlist));
				out.put("metadata", meta);
				// MODE_PRIVATE replaces any earlier file of this name with the new content.
				OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					os.write(out.toString().getBytes("UTF-8"));
				} finally {
					os.close();
				}
				// SAVED is set only after the stream has closed without error.
				state = LoaderState.SAVED;
			} catch (JSONException | ReflectiveOperationException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}

	/**
	 * Every METADATA name must be a public field of both classes, since getField finds public
	 * fields only.
	 */
	static void copyMetadata(PlaylistExpander from, Playlist to) {
		try {
			for (String name : METADATA)
				Playlist.class.getField(name).set(to, PlaylistExpander.class.getField(name).get(from));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
