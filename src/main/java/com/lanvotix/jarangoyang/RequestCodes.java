/*
 * Hands out increasing request codes from one counter shared by the whole process.
 */
package com.lanvotix.jarangoyang;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: intents that differ only in their extras count as the same
 * intent, so each one gets a code of its own.
 */
public class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	/**
	 * The first call returns 1, and the count starts over when the process restarts.
	 */
	public static int next() {
		return lastCode.incrementAndGet();
	}
}
