package com.garvario.samiyusuf2016;

/**
 * Stateless marker; the holder class keeps the shared instance.
 */
public final class EmptyMarker {
    private EmptyMarker() {
    }
    
    // Lets the holder class reach the private constructor
    EmptyMarker(final byte unused) {
        this();
    }
}
