package com.garvario.samiyusuf2016;

// What follows the end of a track or of the playlist; stored by name in the screens' preferences.
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
