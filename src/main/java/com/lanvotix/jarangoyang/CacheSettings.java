/*
 * Two static checks of the device with no state, one of external storage and one of the network
 * interfaces. Each is read when called, so a result can be out of date by the time it is acted on.
 */
package com.lanvotix.jarangoyang;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * When the audio cache may be used: its folder is on external storage (AudioCacheMap), and queued
 * items are fetched over the network.
 */
final class CacheSettings {

	private CacheSettings() {
	}

	/** Cached files can be written, found and deleted only while external storage is mounted. */
	static boolean canUseStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued items may be downloaded while a network interface other than loopback is up. */
	static boolean isQueueEnabled() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration, returned when no interfaces are found, counts as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be listed, so there is no network
		}
		return false;
	}
}
