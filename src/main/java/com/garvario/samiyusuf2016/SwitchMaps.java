/*
 * Builds lookup tables mapping each enum constant's ordinal to a small case number, counting from
 * 1, so switch code can branch on an int. Each array is sized by the enum's values().length, so
 * any ordinal is a valid index. Slots that are never set stay 0.
 */
package com.garvario.samiyusuf2016;

/**
 * Ordinal lookup tables used by switch statements over the player's enums.
 */
final class SwitchMaps {
  static final int[] playOrderMap = new int[PlayOrder.values().length];
  static final int[] playlistErrorMap;
  static final int[] playerStateMap;
  static final int[] repeatModeMap;
  
  static {
    // Each assignment has its own try that swallows NoSuchFieldError. If a constant is missing,
    // its slot stays 0 and the later entries are still filled.
    try {
      playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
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
      // For example, if Preparing has ordinal 2, playerStateMap[2] becomes 1. A state with no
      // entry here reads 0.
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
