/*
 * Mutable record of a track's title, artist, album, genre and an untyped entry list, linked to a
 * MetadataRegistry. All strings start as empty strings and the list starts empty, not null.
 */
package com.garvario.samiyusuf2016;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails {
    final MetadataRegistry registry;
    String title;
    String artist;
    String album;
    String genre;
    List entries;
    
    private TrackDetails(final MetadataRegistry metadataRegistry) {
        registry = metadataRegistry;
        
        title = "";
        artist = "";
        album = "";
        genre = "";
        entries = new ArrayList();
    }
    
    // Lets the registry reach the private constructor
    TrackDetails(final MetadataRegistry metadataRegistry, final byte unused) {
        this(metadataRegistry);
    }
}
