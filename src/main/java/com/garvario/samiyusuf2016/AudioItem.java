package com.garvario.samiyusuf2016;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (an asset file name relative to the playlist's folder, or a
 * URL), title, subtitle (the track description) and source type. It travels in intents and saved
 * state as a Parcelable.
 */
public final class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

	private final String uri;
	private final String title;
	private final String subtitle;
	private final SourceType sourceType;

	AudioItem(String uri, String title, String subtitle, SourceType sourceType) {
		this.uri = uri;
		this.title = title;
		this.subtitle = subtitle;
		this.sourceType = sourceType;
	}

	// One shared instance, so callers may compare with ==.
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return (a == null) ? (b == null) : a.isSameItem(b);
	}

	boolean isSameItem(AudioItem other) {
		return (other != null) && uri.equals(other.uri) && (sourceType == other.sourceType);
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getSubtitle() {
		return subtitle;
	}

	SourceType getSourceType() {
		return sourceType;
	}

	boolean isAsset() {
		return sourceType == SourceType.ASSET;
	}

	// A track that is not bundled: the screens show its URL after its title.
	boolean isRemote() {
		return sourceType != SourceType.ASSET;
	}

	// Only remote files can be downloaded to the cache; a live stream has no end.
	boolean isCacheable() {
		return sourceType == SourceType.REMOTE;
	}

	// The track data (string-arrays and remote M3U playlists) carries no tags: these stay unknown
	// here, and the track info dialog reads them from the file itself.
	String getArtist() {
		return null;
	}

	String getAlbum() {
		return null;
	}

	String getYear() {
		return null;
	}

	String getTrack() {
		return null;
	}

	String getShoutcastText() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(sourceType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
