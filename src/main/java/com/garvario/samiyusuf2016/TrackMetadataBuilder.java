/*
 * Collects a track's tags one at a time through chained setters, each returning the same builder,
 * then build copies them all into a new TrackInfo.
 */
package com.garvario.samiyusuf2016;

final class TrackMetadataBuilder {
    /**
     * Every field starts null, so any tag not set reaches TrackInfo as null; calling a setter
     * again overwrites its earlier value.
     */
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;
    
    TrackMetadataBuilder title(String value) {
        title = value;
        return this;
    }
    
    TrackMetadataBuilder artist(String value) {
        artist = value;
        return this;
    }
    
    TrackMetadataBuilder album(String value) {
        album = value;
        return this;
    }
    
    TrackMetadataBuilder year(String value) {
        year = value;
        return this;
    }
    
    TrackMetadataBuilder duration(String value) {
        duration = value;
        return this;
    }
    
    TrackMetadataBuilder genre(String value) {
        genre = value;
        return this;
    }
    
    /**
     * Can be called more than once; each call gives a new TrackInfo with the values held at that
     * moment.
     */
    TrackInfo build() {
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
