package com.garvario.samiyusuf2016;

// Why a playlist moves to its next track: a user request, or the end of the current track.
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
