package com.garvario.samiyusuf2016;

/**
 * Receives the tags read by MetadataLoadTask or FileTask.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
