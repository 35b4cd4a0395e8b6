package com.garvario.samiyusuf2016;

/**
 * Receives the stream status read by StreamTask.
 */
interface MetadataListener2 {
    void onStreamInfo(StreamInfo streamInfo);
}
