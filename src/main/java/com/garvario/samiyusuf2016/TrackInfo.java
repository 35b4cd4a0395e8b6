/*
 * Holds a track's tags as an immutable value. TrackMetadataBuilder.build passes all six into the
 * constructor, and the track info listeners read artist, album and year to fill the track info
 * popup.
 */
package com.garvario.samiyusuf2016;

/**
 * Tags of a track, as TrackMetadataBuilder collects them; a tag that is absent is null.
 */
final class TrackInfo {
    /**
     * Shared instance returned by empty(); its tags are empty strings, whereas a built TrackInfo
     * holds null for any tag never set.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");
    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;
    
    TrackInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }
    
    static TrackInfo empty() {
        return EMPTY;
    }
    
    String getArtist() {
        return artist;
    }
    
    String getAlbum() {
        return album;
    }
    
    String getYear() {
        return year;
    }
}
