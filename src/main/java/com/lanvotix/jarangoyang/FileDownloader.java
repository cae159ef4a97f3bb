/*
 * One IntentService worker handles requests in order. A download intent streams the response into
 * a part file and renames it into place. A CANCEL intent is added to the cancelled set as soon as
 * it is delivered, so the running download sees it between reads. The cancel stays queued, and
 * when its turn comes it only removes the uri again.
 */
package com.lanvotix.jarangoyang;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches FROM_URI over HTTP into the file TO_PATH for AudioCacheService. Its local broadcasts
 * (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR) carry every extra of the request,
 * so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the service. Without OVERWRITE
 * a file already at TO_PATH counts as downloaded. A CANCEL intent stops the download of its
 * FROM_URI.
 */
public class FileDownloader extends IntentService {
	/**
	 * A cancel carries only FROM_URI and is matched against downloads by that string.
	 */
	private static final String CANCEL = "com.lanvotix.jarangoyang.FileDownloader.action.CANCEL";

	// URIs whose download is to stop; marked on the main thread, read on the worker thread
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is marked at once: in the queue it would wait for the end of the download it stops
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI");
		// A queued cancel gets here only after the download before it has ended; removing its mark
		// then keeps it from cancelling a later download of the same uri.
		if (CANCEL.equals(intent.getAction())) {
			// The download it was sent for has ended by now
			cancelled.remove(fromUri);
			return;
		}

		File file = new File(intent.getStringExtra("com.lanvotix.jarangoyang.extra.TO_PATH"));
		// With OVERWRITE false, the default, an existing file is reported as downloaded without
		// any network request.
		if (file.exists() && !intent.getBooleanExtra("com.lanvotix.jarangoyang.extra.OVERWRITE", false)) {
			broadcast("DOWNLOADED", intent);
			return;
		}

		// The body goes to a part file first, so a file at TO_PATH is always a whole download
		File partFile = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.lanvotix.jarangoyang.extra.ACCEPT_HEADER"));
			// Any code but 200 ends as ERROR with a reason such as "HTTP 404", before any file is
			// created.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + responseCode);
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.lanvotix.jarangoyang.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableTypes != null) {
				for (String type : unacceptableTypes) {
					// A prefix test, so an entry "text/" rejects "text/html; charset=utf-8"; a
					// response with no content type passes.
					if (contentType.startsWith(type)) {
						broadcastError(intent, contentType);
						return;
					}
				}
			}

			// Sent only after the checks pass, so a rejected request goes straight to ERROR.
			broadcast("DOWNLOADING", intent);
			// -1 when the server gives no length; it is passed on unchanged as TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Zero makes the first chunk report at once, as elapsedRealtime counts from boot and
			// is almost always above 500.
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// remove both tests and uses up the mark, so one cancel stops one download; it
					// is checked before each write, so a cancel arriving after the last read no
					// longer applies.
					if (cancelled.remove(fromUri)) {
						// Closed before the delete so the part file is not held open; the finally
						// closes it again.
						out.close();
						partFile.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// At most two progress reports a second
					if (SystemClock.elapsedRealtime() - lastProgressTime >= 500) {
						lastProgressTime = SystemClock.elapsedRealtime();
						Intent progress = result("PROGRESS", intent);
						progress.putExtra("com.lanvotix.jarangoyang.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.lanvotix.jarangoyang.extra.TOTAL_BYTES", totalBytes);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// renameTo returns false instead of throwing; the IOException sends that case to the
			// part-file cleanup and the ERROR broadcast below.
			if (!partFile.renameTo(file)) {
				throw new IOException(file.getPath());
			}
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			// Also reached when the failure came before the part file existed; delete then just
			// returns false.
			partFile.delete();
			// The reason is the exception's class name and message.
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				// Runs after every return in the try, the cancel and rejection paths included.
				connection.disconnect();
			}
		}
	}

	private Intent result(String name, Intent request) {
		Intent intent = new Intent("com.lanvotix.jarangoyang.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, FROM_URI and TO_PATH included, so a receiver can
		// match a result to its request with no other state.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(String name, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, request));
	}

	private void broadcastError(Intent request, String reason) {
		Intent intent = result("ERROR", request);
		// The message is the unable_to_download_file string, filled with the uri and the reason.
		intent.putExtra("com.lanvotix.jarangoyang.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_download_file, request.getStringExtra("com.lanvotix.jarangoyang.extra.FROM_URI"), reason));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
