/*
 * Holds one playlist track as plain public fields and passes it between components as a
 * Parcelable. Its Source decides how AudioService opens the sound and what the screens may offer
 * for it, such as caching or sharing. A shared EMPTY instance stands for no track.
 */
package com.lanvotix.jarangoyang;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its sound is (an asset of the playlist's folder, a file, a
 * downloadable url or a live stream) and the texts shown for it.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where the sound comes from, as the track_types resource arrays name it.
	 */
	public enum Source {
		ASSET, FILE, URL, STREAM;

		/** A live network stream: played as it comes, never downloaded or set as a ringtone. */
		public boolean isStream() {
			return this == STREAM;
		}

		/**
		 * Any other type, null included, falls back to ASSET; e.g. "stream" gives STREAM while
		 * "mp3" gives ASSET.
		 */
		static Source fromType(String type) {
			if ("file".equals(type))
				return FILE;
			if ("url".equals(type))
				return URL;
			if ("stream".equals(type))
				return STREAM;
			return ASSET;
		}
	}

	/**
	 * The shared placeholder; the matching code tests identity against it, not its fields.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String uri;
	public String title;
	public String description;
	/**
	 * Not constructor arguments: they start empty and are set afterwards, as the parcel creator
	 * does.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The placeholder for "no item", which no item matches. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Only a downloadable url can be kept in the audio cache. */
	public boolean isCacheable() {
		return source == Source.URL;
	}

	/** A web address is worth sharing; an asset or a file path is not. */
	public boolean hasShareableUri() {
		return source == Source.URL || source == Source.STREAM;
	}

	public boolean matches(AudioItem other) {
		// Both sides are checked against EMPTY, so even EMPTY.matches(EMPTY) is false; only
		// source, uri and title count, and description, artist, album and year are ignored.
		return other != null && other != EMPTY && this != EMPTY && source == other.source
				&& equal(uri, other.uri) && equal(title, other.title);
	}

	/** Either may be null; two nulls are the same. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// The identity test makes areSame(EMPTY, EMPTY) true as well, though matches rejects that
		// pair.
		return a == b || (a != null && a.matches(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The enum goes by name and is read back with valueOf, so source must not be null, and the
		// creator must read the strings in exactly this order.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the first three strings land in uri,
			// title and description as written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
