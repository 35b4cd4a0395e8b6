package com.garvario.samiyusuf2016;

// Class for caching Enum ordinal numbers for use in compact switch statements.
final class EnumSwitchMaps {
	// Map for caching PlayOrder enum values.
	static final int[] playOrderMap = new int[PlayOrder.values().length];
	// Map for caching PlaylistError enum values.
	static final int[] playlistErrorMap;
	// Map for caching PlayerState enum values.
	static final int[] playerStateMap;
	// Map for caching RepeatMode enum values.
	static final int[] repeatModeMap;

	// Static initializer for caching the ordinal numbers.
	static {
		// Values start at 1, so 0 marks a constant with no case. For example, SHUFFLE maps to 2
		// whatever its ordinal. Each lookup has its own catch, so a missing constant skips only
		// its entry.
		try {
			playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		// Each array is sized from values(), so every ordinal of that enum is a valid index.
		playlistErrorMap = new int[PlaylistError.values().length];
		try {
			playlistErrorMap[PlaylistError.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			playlistErrorMap[PlaylistError.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			playlistErrorMap[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		playerStateMap = new int[PlayerState.values().length];
		try {
			playerStateMap[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			playerStateMap[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			playerStateMap[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			playerStateMap[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		repeatModeMap = new int[RepeatMode.values().length];
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
