package com.Soldeno.LaguLetto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI, the texts shown for it and its source. It travels in intents
 * and saved state as a <code>Parcelable</code>.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The constants are the upper-case forms of the spellings used in
	 * the <code>_track_types</code> arrays: <code>asset</code>, <code>remote</code>,
	 * <code>stream</code> and <code>podcast</code>.
	 */
	public enum Source {
		/** A file under the playlist's folder in the app's assets. */
		ASSET,
		/** A remote file that may be downloaded and cached. */
		REMOTE,
		/** A live stream. */
		STREAM,
		/** An RSS feed, expanded into its episodes by the playlist builder. */
		PODCAST;

		/**
		 * Whether the track is a live stream.
		 * @return <code>true</code> for {@link #STREAM}.
		 */
		public boolean isLive() {
			return this == STREAM;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), (Source) in.readSerializable());
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * The item that {@link #empty()} returns. It has no URI and no source, so it is the same
	 * track as no other item.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	/**
	 * The file name under the assets folder, or the http(s) URL of the track.
	 */
	public String uri;

	public String title, description, album, artist, year;

	public Source source;

	AudioItem(final String uri, final String title, final String description, final Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * Return an item that matches no real item.
	 * @return the shared empty item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe form of {@link #isSameItem(AudioItem)}.
	 * @return <code>true</code> if neither item is null and both are the same track.
	 */
	public static boolean areSame(final AudioItem a, final AudioItem b) {
		return (a != null) && a.isSameItem(b);
	}

	/**
	 * Whether the other item is the same track: the same URI from the same source.
	 * @param other the item to compare with; may be null.
	 * @return <code>true</code> if it is the same track.
	 */
	public boolean isSameItem(final AudioItem other) {
		return (other != null) && (this.uri != null) && this.uri.equals(other.uri) && (this.source == other.source);
	}

	/**
	 * Whether this is a remote file that may be downloaded and cached: not an asset and not live.
	 * @return <code>true</code> for {@link Source#REMOTE}.
	 */
	public boolean isRemote() {
		return this.source == Source.REMOTE;
	}

	/**
	 * Whether the URI is a link worth appending to a share text.
	 * @return <code>true</code> for the http(s) sources {@link Source#REMOTE} and {@link Source#STREAM}.
	 */
	public boolean isPlayable() {
		return (this.source == Source.REMOTE) || (this.source == Source.STREAM);
	}

	/**
	 * Whether the track is a file in the app's assets.
	 * @return <code>true</code> for {@link Source#ASSET}.
	 */
	public boolean isAsset() {
		return this.source == Source.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.uri);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeSerializable(this.source);
		dest.writeString(this.album);
		dest.writeString(this.artist);
		dest.writeString(this.year);
	}
}
