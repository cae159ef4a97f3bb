package com.lanvotix.jarangoyang;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService started with the intents the screens send and bound as they cast it; its
 * helper services run as the host would run them, and the tracks come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix for every extra key, both the ones sent and the ones read back from broadcasts.
	 */
	private static final String EXTRA = "com.lanvotix.jarangoyang.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	/**
	 * Never cleared, so received searches from the end to find the newest match.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Opens once the slow route has sent its first chunk, so the test knows the transfer is under
	 * way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Lets the slow route send the rest; tearDown also opens it so a blocked handler can finish.
	 */
	private final CountDownLatch slowReleased = new CountDownLatch(1);
	/**
	 * Not final: a test swaps in new bytes, and the handlers read the field again on each request.
	 */
	private byte[] track = new byte[20000];
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < track.length; i++)
			track[i] = (byte) i;
		// Port 0 lets the system choose a free port; url reads the real port back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.wav", exchange -> send(exchange, "audio/wav", track));
		server.createContext("/page.html", exchange -> send(exchange, "text/html", "<html></html>".getBytes()));
		server.createContext("/slow.wav", exchange -> {
			// The declared length is the whole track, so the client keeps waiting for the rest
			// instead of seeing an early end.
			exchange.sendResponseHeaders(200, track.length);
			OutputStream body = exchange.getResponseBody();
			body.write(track, 0, 1024);
			// Flushing pushes the first chunk out before the handler blocks, so the client has
			// bytes when slowStarted opens.
			body.flush();
			slowStarted.countDown();
			try {
				// The ten-second limit frees the handler even if a test never releases it.
				slowReleased.await(10, SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
			body.write(track, 1024, track.length - 1024);
			exchange.close();
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"})
			filter.addAction("com.lanvotix.jarangoyang.AudioCache.broadcast." + action);
		// An intent that carries the default category only matches a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Released before server.stop, so a slow handler still blocked on the latch can finish.
		slowReleased.countDown();
		for (ServiceController<AudioCacheService> service : services)
			service.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		// The content type is what separates the track from the HTML page that a download must
		// reject.
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action, String extra, String value) {
		Intent intent = new Intent("com.lanvotix.jarangoyang.AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + extra, value);
		return intent;
	}

	private ServiceController<AudioCacheService> start(Intent intent) {
		// Creates the service and gives it start id 1; later starts on the same controller pass
		// higher ids.
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		services.add(service);
		return service;
	}

	private static AudioCacheService bind(ServiceController<AudioCacheService> service) {
		// The service's binder carries the service itself in serviceRef, so the test can call its
		// methods directly.
		return (AudioCacheService) ((LocalBinder) service.get().onBind(new Intent())).serviceRef.get();
	}

	/** Runs the helper services started so far as the host would; returns the other started intents. */
	private List<Intent> runStartedServices() throws ClassNotFoundException {
		List<Intent> others = new ArrayList<>();
		// Polls until the queue is empty, since a handled intent can start more services, as a
		// finished download starts the play intent.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(next.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent().destroy();
			else
				others.add(next);
			// Idling after each start delivers the broadcasts and posted work it left before the
			// next queued intent is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return others;
	}

	private Intent received(String action) {
		// Local broadcasts reach receivers through the main looper, so it is idled before the list
		// is searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().endsWith("." + action))
				return broadcasts.get(i);
		// fail throws, so the null return only satisfies the compiler.
		fail(action + " was not broadcast");
		return null;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
		// posted results arrive; the assert after the loop fails on timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadFetchesTrackIntoCacheFolderAndSendsPlayIntent() throws Exception {
		String uri = url("/track.wav");
		Intent play = new Intent("com.lanvotix.jarangoyang.audio.action.PLAY", null, app, AudioService.class);
		Intent download = cacheIntent("DOWNLOAD", "FROM_URI", uri);
		download.putExtra(EXTRA + "AUTOPLAY", true);
		// Wrapped so the cache service can fire it once the download ends; it then shows up among
		// the non-IntentService starts.
		download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
		AudioCacheService service = bind(start(download));
		List<Intent> started = runStartedServices();

		File file = new File(service.getItemPath(uri));
		assertEquals(AudioCacheMap.EMPTY.getCacheDirectory(), file.getParent());
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));
		assertTrue(service.getItem(uri).flagged);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
		assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, started.size());
		// filterEquals compares action, data, type, component and categories, not extras.
		assertTrue(play.filterEquals(started.get(0)));
	}

	@Test
	public void downloadOfCachedTrackAnswersAlreadyInCacheUnlessOverwrite() throws Exception {
		String uri = url("/track.wav");
		ServiceController<AudioCacheService> service = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
		runStartedServices();

		// A second start on the same instance, which still holds the downloaded item from the
		// first.
		service.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
		assertEquals(uri, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		// Nothing is queued, so no new download was started.
		assertNull(shadowOf(app).peekNextStartedService());
		// the early return leaves no download notification in the foreground
		assertTrue(shadowOf(service.get()).isForegroundStopped());

		// New bytes at the same URL: the file holding exactly these three bytes proves the
		// overwrite fetched again.
		track = new byte[] {1, 2, 3};
		Intent overwrite = cacheIntent("DOWNLOAD", "FROM_URI", uri);
		overwrite.putExtra(EXTRA + "OVERWRITE", true);
		service.withIntent(overwrite).startCommand(0, 3);
		runStartedServices();
		assertArrayEquals(track, Files.readAllBytes(new File(service.get().getItemPath(uri)).toPath()));
	}

	@Test
	public void downloadOfUnfetchableUriSendsErrorAndIsNotCached() throws Exception {
		// a missing file, and a page served as text/html
		for (String uri : new String[] {url("/missing.wav"), url("/page.html")}) {
			AudioCacheService service = bind(start(cacheIntent("DOWNLOAD", "FROM_URI", uri)));
			runStartedServices();

			Intent error = received("ERROR");
			assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
			// The error message names the URI that failed.
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(uri));
			assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
			assertFalse(service.getItem(uri).flagged);
			// The failed download leaves no file at the item's path.
			assertFalse(new File(service.getItemPath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsDownloadUnderWay() throws Exception {
		String uri = url("/slow.wav");
		AudioCacheService service = bind(start(cacheIntent("DOWNLOAD", "FROM_URI", uri)));
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(slowStarted.await(10, SECONDS));

		service.cancelDownload(uri);
		// cancelDownload only queues a start for the downloader; delivering it to the same running
		// instance is what reaches the transfer.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// The rest of the body is released only after the cancel is delivered, so the cancel
		// arrives mid-transfer.
		slowReleased.countDown();
		// The status is polled rather than read at once, since it changes only after the transfer
		// sees the cancel.
		await(() -> service.getItem(uri).status == CacheItem.CacheItemStatus.CANCELLED);
		assertFalse(service.getItem(uri).flagged);
		assertFalse(new File(service.getItemPath(uri)).exists());
		downloader.destroy();
	}

	@Test
	public void deleteRemovesCachedFileAndClearsItem() throws Exception {
		String uri = url("/track.wav");
		ServiceController<AudioCacheService> controller = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
		runStartedServices();
		AudioCacheService service = bind(controller);
		File file = new File(service.getItemPath(uri));
		assertTrue(file.exists());

		controller.withIntent(cacheIntent("DELETE", "FROM_URI", uri)).startCommand(0, 2);
		// Polled, because the flag is cleared after this start returns.
		await(() -> !service.getItem(uri).flagged);
		assertFalse(file.exists());
		// A deleted item goes back to READY, not to an error status.
		assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(uri).status);
		assertEquals(file.getPath(), received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void savedCacheComesBackInNewService() throws Exception {
		String uri = url("/track.wav");
		ServiceController<AudioCacheService> first = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
		runStartedServices();
		String path = first.get().getItemPath(uri);
		// The save is queued as a start, which the following runStartedServices carries out.
		first.withIntent(cacheIntent("SAVE_CACHE", "FILENAME", "audio_cache.dat")).startCommand(0, 2);
		runStartedServices();
		// destroy returns the controller itself, so it can be taken off the list that tearDown
		// destroys.
		services.remove(first.destroy());
		AudioCacheService.registerCache("audio_cache.dat", null); // a new process holds no map

		AudioCacheService service = bind(start(cacheIntent("LOAD_CACHE", "FILENAME", "audio_cache.dat")));
		runStartedServices();
		// Selects which loaded map the lookups below read from.
		service.setCurrentFile("audio_cache.dat");
		assertTrue(service.getItem(uri).flagged);
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
		// The reloaded item points at the same file the first service wrote.
		assertEquals(path, service.getItemPath(uri));
	}
}
