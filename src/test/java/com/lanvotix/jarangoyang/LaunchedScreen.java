/*
 * Test helper that builds a chosen Activity class through Robolectric with a launcher intent and
 * keeps every controller it builds, so destroyScreens can end them all after a test. After each
 * launch, recreate and destroy it calls host.run, the Host built from the service class the
 * constructor was given. Static helpers find views by id on a given activity; they force a measure
 * and layout of the recycler first, so its rows exist without a real frame. The sound-setting walk
 * launches a fresh screen for each type and answers the write-settings dialog, then the settings
 * result, then the storage request, in that order. serveStream and stopServer bracket an
 * HttpServer whose handler, on its own thread, reads the volatile page and bumps requests.
 */
package com.lanvotix.jarangoyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * What the screen tests do alike: start the screen as the launcher does, with the playback
 * service the manifest names for it, reach its rows and menus, turn or leave it, set a sound
 * through the permission steps, read a dialog's texts and serve a stream's status page on
 * 127.0.0.1.
 */
class LaunchedScreen<T extends Activity> {

	final Application app = RuntimeEnvironment.getApplication();
	final Host host;
	/**
	 * The instance host hands back for the same service class the constructor was given.
	 */
	final AudioService player;
	/**
	 * Controller of the most recent launch; recreate, rotate and destroy act on this one only,
	 * while earlier ones stay in launched.
	 */
	ActivityController<T> controller;
	/** The stream's status page; null answers with a page that holds none. */
	volatile String page;
	/**
	 * Bumped by the server handler, which runs on the HttpServer's dispatcher thread while the
	 * test thread reads it, hence volatile.
	 */
	volatile int requests;
	private final Class<T> screen;
	/**
	 * Every controller a launch has built, so destroyScreens also reaches screens that later
	 * launches replaced in controller.
	 */
	private final List<ActivityController<T>> launched = new ArrayList<ActivityController<T>>();
	private HttpServer server;

	LaunchedScreen(Class<T> screen, Class<? extends AudioService> service) {
		this.screen = screen;
		host = new Host(service);
		// host must exist before this line, since player is asked of it.
		player = host.service(service);
	}

	T launch() {
		return launch(new Intent());
	}

	/** Starts the screen with these extras on the launcher's intent. */
	T launch(Intent extras) {
		// setup() runs create, start, postCreate, resume and visible, so the returned activity is
		// resumed with its views attached; the extras ride on a MAIN/LAUNCHER intent as a
		// home-screen start would send.
		controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras)).setup();
		launched.add(controller);
		// As in destroy and recreate, host runs only once the lifecycle calls have finished.
		host.run();
		return controller.get();
	}

	/** The screen is left for good, and the services have their answers delivered. */
	void destroy() {
		// Pause and stop come before destroy, the order the platform uses when a screen is
		// finished.
		controller.pause().stop().destroy();
		host.run();
	}

	T recreate() {
		// Robolectric's recreate replaces the activity inside the same controller, so
		// controller.get() afterwards returns the new instance.
		controller.recreate();
		host.run();
		return controller.get();
	}

	/** The display turns a quarter and the screen is made again, as on a rotation. */
	T rotate() {
		Display display = app.getSystemService(WindowManager.class).getDefaultDisplay();
		// Adds one quarter turn and wraps with % 4: ROTATION_270 (3) becomes ROTATION_0 (0).
		shadowOf(display).setRotation((display.getRotation() + 1) % 4);
		return recreate();
	}

	/** Every screen still open goes away: none answers broadcasts or runs view animations on after its test. */
	void destroyScreens() {
		for (ActivityController<T> opened : launched) {
			// Skips screens destroy() has already ended, so each is destroyed only once.
			if (!opened.get().isDestroyed())
				opened.pause().stop().destroy();
		}
	}

	/** The list measured and laid out again where the screen put it, so that its rows are bound. */
	static RecyclerView list(Activity activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Exact specs at the list's current size keep its bounds but make RecyclerView bind its
		// visible rows; without this the holder lookup in row can find none.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list;
	}

	static View row(Activity activity, int position) {
		// Throws NullPointerException when the position has no bound holder, for example a row off
		// screen.
		return list(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	static String rowState(Activity activity, int position) {
		TextView state = (TextView) row(activity, position).findViewById(R.id.row_state);
		// A hidden or gone state reads as "", so one string compares both visibility and text.
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static ContextMenuBuilder longPress(Activity activity, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Fills the builder through the row's own context-menu creation path, which a long press
		// takes, without any touch event.
		row(activity, position).createContextMenu(menu);
		return menu;
	}

	static MenuBuilder optionsMenu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Called after onCreateOptionsMenu, the order the framework uses, so items the screen
		// hides or disables while preparing show their final state.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** A text of the shown dialog; "" for a part it hides. */
	static String info(int id) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// getLatestDialog may return a dialog that was already dismissed; this assert rejects that
		// case.
		assertTrue(dialog.isShowing());
		TextView text = (TextView) dialog.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	void allowWriteSettings(boolean allowed) {
		// false sets MODE_ERRORED, so the op reads as refused for this uid and package until a
		// later call passes true.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Sets the ringtone, the notification and the alarm sound from the long-press menu of a row
	 * whose last three items they are, each after the settings and storage permission steps.
	 */
	void setEachSoundAfterTheSettingsAndStoragePermissionSteps(int position, int menuSize) {
		// Storage is set mounted before any of the three screens starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int sound = 0; sound < 3; sound++) {
			// a screen of its own for each, as a permission request answers once per screen
			T activity = launch();
			allowWriteSettings(false);
			shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Precondition: no default of this type yet, so the assertNotNull at the end proves
			// this pass set it.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[sound]));

			ContextMenuBuilder menu = longPress(activity, position);
			assertEquals(menuSize, menu.size());
			// menuSize - 3 + sound picks the last three items in order: with a menu of 5, sounds
			// 0, 1 and 2 select items 2, 3 and 4.
			activity.onContextItemSelected(menu.getItem(menuSize - 3 + sound));

			// write settings: the explanation, then the system's settings screen
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs work the click posted on the main looper before the started activity is read.
			ShadowLooper.idleMainLooper();
			ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			allowWriteSettings(true);
			// The mode flips to allowed before the result arrives, as if the user had granted it
			// on the settings screen.
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

			// storage: the system's permission request
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			// Only the first requested permission is checked.
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
			host.run();

			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[sound]));
		}
	}

	/** Serves the status page on 127.0.0.1, counting its requests; gives the stream's address. */
	String serveStream() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back below; a backlog of
		// 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests++;
			byte[] bytes = (page != null ? page : "<html><body>Down</body></html>").getBytes("UTF-8");
			// The length is given up front, so the body goes out with a Content-Length header
			// rather than chunked.
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		// The handler answers only under /7.html; the address returned is the stream's, on the
		// same host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	void stopServer() {
		// Does nothing when no server runs; stop(0) closes without waiting for exchanges in
		// progress.
		if (server != null)
			server.stop(0);
		server = null;
	}
}
