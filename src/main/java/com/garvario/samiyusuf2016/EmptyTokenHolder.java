/*
 * Holds one shared EmptyToken, created once during class initialization.
 */
package com.garvario.samiyusuf2016;

final class EmptyTokenHolder {
    public static final EmptyToken MARKER;
    
    static {
        MARKER = new EmptyToken((byte) 0);
    }
}
