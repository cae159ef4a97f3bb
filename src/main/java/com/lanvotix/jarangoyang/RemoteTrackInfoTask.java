/*
 * doInBackground builds the page address from the stream uri, fetches it with timeouts and a
 * browser user agent, reads a bounded amount of text and parses its body into a DialogResult. The
 * reason for a failure is kept in errorCode for onPostExecute, which calls onError before
 * onLoaded(null), so the listener gets the code first.
 */
package com.lanvotix.jarangoyang;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status, executed with the stream's uri: fetches the status page
 * 7.html at the root of the stream's server (SHOUTcast's) and hands the parsed status to its
 * listener. The page's body is one line of seven comma-separated fields: current listeners,
 * stream status (1 while a source is on air), peak listeners, maximum listeners, unique
 * listeners, bitrate and the song title, e.g.
 * {@code <html><body>1,1,15,100,8,128,Artist - Song</body></html>}.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<DialogResult> {

	/**
	 * Receives the outcome of a lookup, on the main thread.
	 */
	public interface ItemListener {

		/** The stream's status, or null when it could not be had (onError has been told why). */
		void onLoaded(DialogResult result);

		/**
		 * The status of the stream with this uri could not be had. The code is the server's HTTP
		 * status when it answered with another than 200 OK, -1 when no HTTP answer could be had
		 * (no connection, or a reply that is not HTTP, as a SHOUTcast server's "ICY 200 OK" with
		 * the stream in place of the page) and -3 when the page holds no status line. The
		 * screens remember the uri on -1 and -3 and ask no more for it.
		 */
		void onError(String uri, int code);
	}

	static final int NO_ANSWER = -1;
	static final int NO_STATUS_LINE = -3;
	private static final int TIMEOUT_MILLIS = 15000;
	/** The page is one short line; a server that sends something endless in its place is cut off. */
	private static final int MAX_PAGE_CHARS = 8192;
	/**
	 * Lazy and DOTALL, so it takes the first body even when the page spans several lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final ItemListener listener;
	/**
	 * Kept from doInBackground for the callbacks in onPostExecute.
	 */
	private String uri;
	private int errorCode;

	public RemoteTrackInfoTask(ItemListener listener) {
		this.listener = listener;
	}

	@Override
	protected DialogResult doInBackground(Object... params) {
		uri = (String)params[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(new URL(uri), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			// Connecting and each read may wait up to 15 seconds apiece.
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast gives the page only to a browser; any other client gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// getResponseCode() is -1 for a reply that is not HTTP.
				errorCode = status;
				return null;
			}
			DialogResult result = parse(read(connection));
			if (result == null)
				errorCode = NO_STATUS_LINE;
			return result;
		} catch (IOException e) {
			// Any I/O failure, a timeout among them, counts as NO_ANSWER.
			errorCode = NO_ANSWER;
			return null;
		} finally {
			// In finally, so the connection is released on every path.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String read(HttpURLConnection connection) throws IOException {
		Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
		try {
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			// The limit is checked before each read, so the text can run up to 1023 characters
			// past 8192.
			while (page.length() < MAX_PAGE_CHARS && (count = in.read(buffer)) != -1)
				page.append(buffer, 0, count);
			return page.toString();
		} finally {
			in.close();
		}
	}

	/** Null unless the body holds the seven fields; the song title may contain commas. */
	private static DialogResult parse(String page) {
		Matcher body = BODY.matcher(page);
		if (!body.find())
			return null;
		// The limit of 7 keeps commas inside the title: "1,1,15,100,8,128,A, B - C" gives "A, B -
		// C" as the seventh field.
		String[] fields = body.group(1).trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			return new DialogResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(DialogResult result) {
		if (result == null)
			listener.onError(uri, errorCode);
		listener.onLoaded(result);
	}
}
