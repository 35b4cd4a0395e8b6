package com.garvario.samiyusuf2016;

/**
 * Status of a live stream as its SHOUTcast status page gives it.
 */
final class StreamInfo {
    // The one instance that stands for "no status"; callers compare it by reference.
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;
    
    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }
    
    static StreamInfo empty() {
        return EMPTY;
    }
    
    // 1 while a source feeds the stream (online), 0 when it does not (offline).
    int getStatus() {
        return status;
    }
    
    int getCurrentListeners() {
        return currentListeners;
    }
    
    int getUniqueListeners() {
        return uniqueListeners;
    }
    
    int getPeakListeners() {
        return peakListeners;
    }
    
    int getMaxListeners() {
        return maxListeners;
    }
    
    int getBitrate() {
        return bitrate;
    }
    
    String getSongTitle() {
        return songTitle;
    }
}
