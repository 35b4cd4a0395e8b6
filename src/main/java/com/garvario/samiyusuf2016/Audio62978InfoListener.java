package com.garvario.samiyusuf2016;

/**
 * Handles local file metadata reception callback from the client task.
 *
 * <p>The artist, album and year of the track are shown in the track info popup.</p>
 */
final class Audio62978InfoListener implements InfoListener {

	/** Parent player instance. */
	private final Audio62978 player;
	/** Audio item from which the metadata was derived. */
	private final AudioItem item;

	Audio62978InfoListener(Audio62978 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * A null info shows only the title and type, with empty artist, album and year. All fields are
	 * set before onPrepareDialog reads them.
	 */
	@Override
	public void onTrackInfo(TrackInfo info) {
		// Dismiss the progress dialog
		player.removeDialog(Audio62978.getting_track_info);

		player.pendingTrackInfoItem = null;

		// Set the track information for display
		player.trackInfoTitle = item.getTitle();
		// Artist, album and year are copied as TrackInfo returns them.
		if(info != null) {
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
		player.showDialog(Audio62978.track_info_dialog);
	}
}
