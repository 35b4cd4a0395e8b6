package com.garvario.samiyusuf2016;

/**
 * A track info task that the screens keep so that they can cancel it.
 */
interface BackgroundTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
