package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * What the tests of the soundboards Audio213910 and Audio213994 do alike: start the screen as
 * the launcher does, reach its rows, ask a row's track info and read the dialog that shows it,
 * and serve a stream's status page on 127.0.0.1.
 */
class SoundboardScreen {

	final Host host = new Host(SoundboardService.class);
	final SoundboardService player = host.service(SoundboardService.class);
	ActivityController<? extends Activity> controller;
	/** The stream's status page; null answers with a page that holds none. */
	volatile String page;
	volatile int requests;
	private HttpServer server;

	Activity launch(Class<? extends Activity> screen) {
		controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		host.run();
		return controller.get();
	}

	static RecyclerView list(Activity activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400);
		return list;
	}

	static View row(Activity activity, int position) {
		return list(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Picks Track info in the row's context menu and waits for the lookup's outcome. */
	static void askTrackInfo(Activity activity, int position) throws InterruptedException {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		activity.onContextItemSelected(menu.findItem(position));
		int wait = 0;
		do {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		} while (ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing() && ++wait < 1000);
	}

	/** A text of the track-info dialog; "" for a section it hides. */
	static String info(int id) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView text = (TextView) dialog.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	/**
	 * Closes the track-info dialog and drops it: the host's showDialog prepares a dialog only when
	 * it makes it, where a device prepares it on each show.
	 */
	static void closeInfo(Activity activity) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		activity.removeDialog(2);
	}

	/** Stores the playlist the screen's manager loads: a stream served here, an asset that is not there and one that is. */
	void storePlaylist(String screen) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests++;
			byte[] bytes = (page != null ? page : "<html><body>Down</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander(context, screen + "/playlist_690955_673461_" + screen.substring(5), null);
		tracks.addTracks(new String[] { stream, "missing.wav", "tone_low.wav" }, new String[] { "Radio", "Missing", "Low" },
				new String[] { "A stream.", "Not there.", "A beep." }, new String[] { "stream", "asset", "asset" });
		new Playlist.PlaylistLoader(tracks.build()).save(context, screen + "_playlist.json");
	}

	void stopServer() {
		if (server != null)
			server.stop(0);
	}
}
