package com.garvario.samiyusuf2016;

/**
 * Stateless marker; the holder class keeps the shared instance.
 */
public final class EmptyToken {
    private EmptyToken() {
    }
    
    // Lets the holder class reach the private constructor
    EmptyToken(final byte unused) {
        this();
    }
}
