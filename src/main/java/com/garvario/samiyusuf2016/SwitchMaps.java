package com.garvario.samiyusuf2016;

/**
 * Ordinal lookup tables used by switch statements over the player's enums.
 */
final class SwitchMaps {
  /**
   * Each array maps an enum ordinal to a case number starting at 1; 0 means the constant has no
   * case. Sizing from values() keeps every ordinal in range.
   */
  static final int[] $SwitchMap$com$garvario$samiyusuf2016$PlayOrder = new int[PlayOrder.values().length];
  static final int[] $SwitchMap$com$garvario$samiyusuf2016$PlaylistError;
  static final int[] $SwitchMap$com$garvario$samiyusuf2016$PlayerState;
  static final int[] $SwitchMap$com$garvario$samiyusuf2016$RepeatMode;
  
  static {
    // Each constant has its own try block. A NoSuchFieldError for a constant leaves its slot at 0
    // and does not fail class initialization.
    try {
      // Example: the slot at SEQUENTIAL's ordinal holds 1, and the slot at SHUFFLE's ordinal holds
      // 2.
      $SwitchMap$com$garvario$samiyusuf2016$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError localNoSuchFieldError1) {}
    try {
      $SwitchMap$com$garvario$samiyusuf2016$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError localNoSuchFieldError2) {}
    // These three arrays are built inside the static block, before their entries are filled in.
    $SwitchMap$com$garvario$samiyusuf2016$PlaylistError = new int[PlaylistError.values().length];
    try {
      $SwitchMap$com$garvario$samiyusuf2016$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError localNoSuchFieldError3) {}
    try {
      $SwitchMap$com$garvario$samiyusuf2016$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError localNoSuchFieldError4) {}
    try {
      $SwitchMap$com$garvario$samiyusuf2016$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError localNoSuchFieldError5) {}
    $SwitchMap$com$garvario$samiyusuf2016$PlayerState = new int[PlayerState.values().length];
    try {
      $SwitchMap$com$garvario$samiyusuf2016$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError localNoSuchFieldError6) {}
    try {
      $SwitchMap$com$garvario$samiyusuf2016$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError localNoSuchFieldError7) {}
    try {
      $SwitchMap$com$garvario$samiyusuf2016$PlayerState[PlayerState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError localNoSuchFieldError8) {}
    try {
      $SwitchMap$com$garvario$samiyusuf2016$PlayerState[PlayerState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError localNoSuchFieldError9) {}
    $SwitchMap$com$garvario$samiyusuf2016$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$garvario$samiyusuf2016$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError localNoSuchFieldError10) {}
    try {
      $SwitchMap$com$garvario$samiyusuf2016$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError localNoSuchFieldError11) {}
    try {
      $SwitchMap$com$garvario$samiyusuf2016$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError localNoSuchFieldError12) {}
  }
}
