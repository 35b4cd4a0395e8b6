package com.garvario.samiyusuf2016;

// Where a track comes from; named in lower case by the screens' track_types string-arrays.
public enum SourceType {
	ASSET, REMOTE, STREAM, PLAYLIST;

	public boolean isLiveStream() {
		return this == STREAM;
	}

	public boolean isLocal() {
		return this == ASSET;
	}
}
