/*
 * An immutable holder of four tag strings. Its package-private constructor means only this package
 * creates one.
 */
package com.lanvotix.jarangoyang;

/**
 * The tags of an asset or a file: each is empty when the file has no such tag.
 */
public class TrackInfo {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
