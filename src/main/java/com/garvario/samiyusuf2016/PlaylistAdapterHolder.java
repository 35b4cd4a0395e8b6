package com.garvario.samiyusuf2016;

// Type of the screens' (unused) adapter-holder fields.
final class PlaylistAdapterHolder {
}
