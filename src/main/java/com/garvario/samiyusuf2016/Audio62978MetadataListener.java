package com.garvario.samiyusuf2016;

/**
 * Handles metadata reception callback from the client task.
 *
 * <p>The Shoutcast metadata is formatted into a multi-line string using plain text formatting.</p>
 */
final class Audio62978MetadataListener implements MetadataListener2 {
	/** Parent player instance. */
	private final Audio62978 player;
	/** Audio item from which the metadata was derived. */
	private final AudioItem item;

	Audio62978MetadataListener(Audio62978 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * Every trackInfo field is set before onPrepareDialog reads them. showingTrackInfo is set before
	 * dialog 2 is shown.
	 */
	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		// Dismiss the progress dialog
		player.removeDialog(Audio62978.getting_track_info);

		player.pendingTrackInfoItem = null;

		// Set the track information for display
		// NOTE: if no stream information is available, switch to the base item title for display
		if(streamInfo == null || streamInfo == StreamInfo.empty()) {
			player.trackInfoTitle = item.getTitle();
			player.trackInfoShoutcast = "";
		} else {
			// The platform line separator joins the lines; on Android this is "\n".
			String lineSep = System.getProperty("line.separator");

			if(streamInfo.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song "Song" give "Radio", a blank line, then
				// "Song".
				player.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
			} else {
				player.trackInfoTitle = item.getTitle();
			}

			StringBuilder line2 = new StringBuilder();
			// Any nonzero status is shown as online.
			line2.append(streamInfo.getStatus() != 0 ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline));
			line2.append(lineSep);
			line2.append(player.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()));
			line2.append(lineSep);
			line2.append(player.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()));
			line2.append(lineSep);
			line2.append(player.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()));
			line2.append(lineSep);
			line2.append(player.getString(R.string.metadata_bitrate, streamInfo.getBitrate()));
			player.trackInfoShoutcast = line2.toString();
		}

		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoDescription = item.getSubtitle();

		player.trackInfoScrollY = 0;

		player.showingTrackInfo = true;
		player.trackInfoTask = null;
		// Show the track info dialog
		player.showDialog(Audio62978.track_info_dialog);
	}
}
