/*
 * Lets a client bound in the same process reach the service object directly.
 */
package com.lanvotix.jarangoyang;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's own services: a client casts what serviceRef holds to the service
 * class it bound.
 */
public class LocalBinder extends Binder {

	/**
	 * A weak reference does not keep the service reachable, so get() can return null once the
	 * service is gone.
	 */
	public final WeakReference<Service> serviceRef;

	public LocalBinder(Service service) {
		serviceRef = new WeakReference<Service>(service);
	}
}
