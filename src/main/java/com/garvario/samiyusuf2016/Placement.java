package com.garvario.samiyusuf2016;

/**
 * The stage of a screen's life at which the rules are applied to it.
 */
public enum Placement {
    CREATE, START, RESTART, RESUME, PAUSE, STOP, DESTROY, BACK_PRESSED
}
