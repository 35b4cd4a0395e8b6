package com.garvario.samiyusuf2016;

// Type of Audio62968's (unused) pending-task field.
final class PendingTask {
}
