package com.garvario.samiyusuf2016;

// Playlist error constants named by SwitchMaps and EnumSwitchMaps.
public enum PlaylistError {
	ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING
}
