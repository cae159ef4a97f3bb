/*
 * An immutable value with public counts and a title getter; the package-private constructor sets
 * every field once.
 */
package com.lanvotix.jarangoyang;

/**
 * The status of a live stream as its server's status page gives it, shown in the track-info
 * dialog: whether a source is on air, the listener counts, the bitrate and the song now playing.
 */
public class DialogResult {

	/**
	 * All counts zero and an empty title; only identity with empty() marks missing data, since a
	 * real result could hold the same values.
	 */
	private static final DialogResult EMPTY = new DialogResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the server has a source on air. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String title;

	/**
	 * Arguments follow field order, with online second between the current and peak listener
	 * counts, so callers must keep to that order.
	 */
	DialogResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/** "No station data": one shared instance, which the screens test with ==. */
	public static DialogResult empty() {
		return EMPTY;
	}

	/** The song now playing, e.g. "Artist - Song"; empty when the server names none. */
	public String getTitle() {
		return title;
	}
}
