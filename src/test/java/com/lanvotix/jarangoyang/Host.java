/*
 * Plays the Android host for screen tests. It keeps one created instance per service class,
 * answers binds for the classes given to the constructor with those instances' binders, and on run
 * hands out queued starts until none are left. The constructor also sets a one-second duration for
 * every media source and replaces the media store provider, so these hold for any test that builds
 * a Host.
 */
package com.lanvotix.jarangoyang;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric leaves to the test: it runs the services that
 * the app starts and binds. A bound or started service lives on until the test ends; an
 * IntentService handles each start on its own, as its worker thread would.
 */
public class Host {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, created on first use and never destroyed here.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * One counter for all services, so the first start gets id 1 whichever service receives it.
	 */
	private int startId;

	/** Answers the screen's bind with the binder of the one running instance of each service. */
	@SafeVarargs
	public Host(Class<? extends Service>... bound) {
		// the host's media player plays every sound for a second
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// the media store of a device that gives a target SDK 28 app its legacy storage: it
		// takes the _data column that Robolectric's scoped one refuses
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		for (Class<? extends Service> type : bound)
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service(type).onBind(new Intent(app, type)));
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		if (controller == null) {
			// A new instance is only created, never started; starts come from run.
			controller = Robolectric.buildService(type).create();
			running.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Delivers every start the app has asked for, until none is left. */
	public void run() {
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		do {
			// Idles before every poll so starts posted to the looper, or caused by the last
			// delivered start, are queued; the loop ends when an idle turns up none.
			ShadowLooper.idleMainLooper();
			intent = shadow.getNextStartedService();
			if (intent != null)
				start(intent);
		} while (intent != null);
	}

	private void start(Intent intent) {
		Class<? extends Service> type = serviceClass(intent);
		try {
			if (IntentService.class.isAssignableFrom(type)) {
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
				// getDeclaredMethod finds only a method the class itself declares, so each
				// IntentService must override onHandleIntent.
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				// onHandleIntent is protected, so it is opened up before the call.
				handle.setAccessible(true);
				handle.invoke(controller.get(), intent);
				// Each handled start gets its own instance, destroyed straight away.
				controller.destroy();
			} else {
				service(type).onStartCommand(intent, 0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			// Turns reflective failures into an unchecked exception, so run can be called without
			// handling them.
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			// The intent must name its component; its class is loaded by that name.
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
