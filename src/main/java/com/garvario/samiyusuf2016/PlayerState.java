package com.garvario.samiyusuf2016;

// State of the playback service's player; sent by name in its STATE_CHANGED broadcast.
public enum PlayerState {
	Preparing, Stopped, Playing, Paused
}
