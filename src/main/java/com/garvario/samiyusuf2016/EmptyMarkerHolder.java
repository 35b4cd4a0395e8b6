/*
 * Holds one shared EmptyMarker, created once during class initialization.
 */
package com.garvario.samiyusuf2016;

final class EmptyMarkerHolder {
    public static final EmptyMarker MARKER;
    
    static {
        MARKER = new EmptyMarker((byte) 0);
    }
}
