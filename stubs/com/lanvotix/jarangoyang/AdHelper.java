/*
 * refresh() has an empty body here, so calling it does nothing.
 */
package com.lanvotix.jarangoyang;

/**
 * Stand-in for the ad service's restart hook: with no ads there is nothing to refresh.
 */
public class AdHelper {

	public static void refresh() {
	}
}
