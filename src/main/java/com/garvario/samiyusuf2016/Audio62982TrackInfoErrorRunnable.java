package com.garvario.samiyusuf2016;

/**
 * Shows the track info popup with the basic information of a track.
 *
 * <p>When run, this class dismisses the progress dialog and shows the title and description of
 * the audio item, without artist, album, year or Shoutcast information.</p>
 */
final class Audio62982TrackInfoErrorRunnable implements Runnable {

    /**
     * Parent player instance.
     */
    private final Audio62982 player;
    /**
     * Audio item for which to show the track information.
     */
    private final AudioItem item;

    Audio62982TrackInfoErrorRunnable(Audio62982 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Unlike the listeners, this clears the pending state before setting fields, and only the
     * title and description come from the item.
     */
    @Override
    public void run() {
        // Ensure any existing progress dialog is dismissed
        player.removeDialog(3);

        player.pendingTrackInfoItem = null;
        player.trackInfoTask = null;

        // Set the track information for display
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getSubtitle();

        player.trackInfoScrollY = 0;

        // The flag is set before dialog 2 is shown, as in the metadata and info listeners.
        player.showingTrackInfo = true;
        // Show the track info dialog
        player.showDialog(Audio62982.DIALOG_TRACK_INFO);
    }
}
