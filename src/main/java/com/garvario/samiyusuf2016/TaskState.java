package com.garvario.samiyusuf2016;

// State of a PlaylistStore or PlaylistBuilder task.
public enum TaskState {
	PENDING, RUNNING, FINISHED, CANCELLED, FAILED
}
