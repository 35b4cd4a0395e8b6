package com.garvario.samiyusuf2016;

/**
 * Handles local file metadata reception callback from the client task.
 *
 * <p>The artist, album and year of the track are shown in the track info popup.</p>
 */
final class TrackInfoCallback implements InfoListener {

    /**
     * Parent player instance.
     */
    private final Audio62982 player;
    /**
     * Audio item from which the metadata was derived.
     */
    private final AudioItem item;

    TrackInfoCallback(Audio62982 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * A null info shows only the title and description, with empty artist, album and year. All
     * fields are set before showingTrackInfo is set and dialog 2 is shown.
     */
    @Override
    public void onTrackInfo(TrackInfo info) {
        // Dismiss the progress dialog
        player.removeDialog(3);

        player.pendingTrackInfoItem = null;

        // Set the track information for display
        player.trackInfoTitle = item.getTitle();
        // Artist, album and year are copied as TrackInfo returns them.
        if (info != null) {
            player.trackInfoArtist = info.getArtist();
            player.trackInfoAlbum = info.getAlbum();
            player.trackInfoYear = info.getYear();
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getSubtitle();

        player.trackInfoScrollY = 0;

        player.showingTrackInfo = true;
        player.trackInfoTask = null;
        // Show the track info dialog
        player.showDialog(Audio62982.DIALOG_TRACK_INFO);
    }
}
