/*
 * Tests the three track-info tasks against a local HttpServer and Robolectric's metadata shadow.
 * Each test fills the shared calls list through the two listeners, and run makes sure the
 * background work and its main-thread callbacks have finished before the asserts read that list.
 * The server is per test and stopped afterwards, even when a test stops it itself.
 */
package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/**
	 * Set by streamServing and cleared by stopServer.
	 */
	private HttpServer server;
	/** What the callbacks were given, in order. */
	private final List<Object> calls = new ArrayList<Object>();

	private final RemoteTrackInfoTask.ItemListener itemListener = new RemoteTrackInfoTask.ItemListener() {
		@Override
		public void onLoaded(DialogResult result) {
			calls.add(result);
		}

		@Override
		public void onError(String uri, int code) {
			// Never null, so a null in calls always comes from onLoaded or onTrackInfo.
			calls.add(uri + " " + code);
		}
	};

	private final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			calls.add(info);
		}
	};

	@After
	public void stopServer() {
		// Stopping with no delay and then clearing the field lets this run twice, once in a test
		// and again after it.
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Starts a server that serves this 7.html (none when null) and gives a stream's address on it. */
	private String streamServing(final String page) throws Exception {
		// Port 0 takes any free port; backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		if (page != null) {
			// Only /7.html is served; any other path gets 404 from HttpServer.
			server.createContext("/7.html", exchange -> {
				byte[] bytes = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			});
		}
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private void run(TrackInfoTask<?> task, Object param) throws Exception {
		// get() blocks until the background work ends; idling the main looper then runs the
		// callbacks the task posts there, so they are in calls before the asserts.
		task.execute(param);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusPageGivesItsFields() throws Exception {
		// Six numbers come first, then the title, which keeps its own comma: everything after the
		// sixth field stays whole.
		String stream = streamServing("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,15,100,8,128,Artist - Song, Part 2</body></html>");

		run(new RemoteTrackInfoTask(itemListener), stream);

		assertEquals(1, calls.size());
		DialogResult result = (DialogResult)calls.get(0);
		assertEquals(3, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(15, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(8, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		// The task has to leave that trailing text unsplit for this to pass.
		assertEquals("Artist - Song, Part 2", result.getTitle());
	}

	@Test
	public void statusPageThatCannotBeHadReportsItsCodeThenNoResult() throws Exception {
		// A page that is not a status line is expected to report -3.
		String stream = streamServing("<html><body>Not a status line</body></html>");
		run(new RemoteTrackInfoTask(itemListener), stream);
		// Once stopped, the same address refuses the connection, which is expected as -1.
		stopServer();
		run(new RemoteTrackInfoTask(itemListener), stream);
		// A live server without /7.html answers 404.
		String noPage = streamServing(null);
		run(new RemoteTrackInfoTask(itemListener), noPage);

		// Each failure tells its code first, then gives no result.
		assertEquals(Arrays.asList(stream + " -3", null, stream + " -1", null, noPage + " 404", null), calls);
	}

	@Test
	public void fileWithTagsGivesThem() throws Exception {
		String path = "/sdcard/Music/song.mp3";
		// The shadow keys this metadata by path, so the task sees these tags without a real file.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		run(new FileTrackInfoTask(trackInfoCallback), path);

		TrackInfo info = (TrackInfo)calls.get(0);
		assertEquals("Song", info.title);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void assetWithoutTagsGivesEmptyTagsAndUnreadableFileNone() throws Exception {
		// The asset has no tags, and each field is expected as an empty string, not null.
		run(new AssetTrackInfoTask(trackInfoCallback), RuntimeEnvironment.getApplication().getAssets().openFd("Audio213912/tone_low.wav"));
		String broken = "/sdcard/Music/broken.mp3";
		// Makes the retriever throw for this source, which the task must turn into a null
		// callback.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		run(new FileTrackInfoTask(trackInfoCallback), broken);

		TrackInfo info = (TrackInfo)calls.get(0);
		assertEquals("", info.title);
		assertEquals("", info.artist);
		assertEquals("", info.album);
		assertEquals("", info.year);
		assertNull(calls.get(1));
		// Exactly two callbacks: the failing file adds one null and nothing else.
		assertEquals(2, calls.size());
	}
}
