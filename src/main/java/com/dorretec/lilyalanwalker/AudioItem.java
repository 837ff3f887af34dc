/*
 * Describes one playlist entry: its texts, its url, and a Source kind that decides how it plays
 * and whether it may be cached. Type names are matched case-insensitively after trimming, and
 * unknown or missing ones fall back to FILE. Items are Parcelable, and writeToParcel's field order
 * must match the Parcel constructor field by field.
 */
package com.dorretec.lilyalanwalker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, where its audio is (url) and what kind of source that is.
 * Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where the audio comes from. The names are the values of the track-types arrays.
	 */
	public enum Source {
		LIVE("live"),
		STREAM("stream"),
		ASSET("asset"),
		FILE("file");

		private final String typeName;

		Source(String typeName) {
			this.typeName = typeName;
		}

		// A live stream has no end and no fixed file.
		public boolean isLive() {
			return this == LIVE;
		}

		// Unknown or missing type names are local files.
		public static Source fromTypeName(String typeName) {
			for (Source source : values()) {
				// Example: " Stream " trims to "Stream" and matches STREAM. null is compared as an
				// empty string, matches no source, and so ends in FILE.
				if (source.typeName.equalsIgnoreCase(typeName == null ? "" : typeName.trim())) {
					return source;
				}
			}
			return FILE;
		}
	}

	/**
	 * empty() returns this one shared instance every time.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

	public String title;
	public String description;
	public String url;
	public String album;
	public String artist;
	public String year;
	public Source source;

	public AudioItem(String title, String description, String url, Source source) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
		// album, artist and year start as empty strings; only the four arguments come from the
		// caller.
		this.album = "";
		this.artist = "";
		this.year = "";
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		url = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		// valueOf takes the constant name that writeToParcel wrote, such as "STREAM", not the
		// lower-case type name. It throws on any other string.
		source = Source.valueOf(in.readString());
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	// An http(s) source, live or not.
	public boolean isStream() {
		return source == Source.STREAM || source == Source.LIVE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	// Only a stream with an end can be downloaded into the cache.
	public boolean isCacheable() {
		return source == Source.STREAM;
	}

	public boolean isSameItem(AudioItem other) {
		// The source and a non-null, equal url must both match; titles and other texts are
		// ignored. An item with a null url never matches, not even itself.
		return other != null && source == other.source && url != null && url.equals(other.url);
	}

	public static boolean sameItems(AudioItem first, AudioItem second) {
		// Null on either side gives false.
		return first != null && first.isSameItem(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// name() throws NullPointerException when source is null, so an item needs a source before
		// it is parcelled.
		dest.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
