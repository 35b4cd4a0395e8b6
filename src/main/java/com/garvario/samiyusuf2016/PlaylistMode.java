package com.garvario.samiyusuf2016;

// Play order of a playlist; stored by name in the screens' preferences.
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
