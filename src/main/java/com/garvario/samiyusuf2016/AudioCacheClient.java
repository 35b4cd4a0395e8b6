package com.garvario.samiyusuf2016;

// Type of Audio62976's (unused) cache-client field.
final class AudioCacheClient {
}
