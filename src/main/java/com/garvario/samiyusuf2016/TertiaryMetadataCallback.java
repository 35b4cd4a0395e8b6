/*
 * Builds track info text from stream metadata, using the activity's dialog-id constants and its
 * own helper methods for clearing state. The title may gain the song title, and the Shoutcast
 * field lists status, listener counts and bitrate.
 */
package com.garvario.samiyusuf2016;

// Inner class for displaying stream metadata to the user.
final class TertiaryMetadataCallback implements MetadataListener2 {
	final Audio62965 activity;
	final AudioItem item;

	TertiaryMetadataCallback(Audio62965 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.removeDialog(Audio62965.DIALOG_GETTING_INFO_ID);
		activity.clearTrackInfoItem();
		// Only null or the exact object StreamInfo.empty() returns count as no metadata; in that
		// case the Shoutcast text is empty and the title is the item's title alone.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			// A non-empty song title goes below the item title after two line separators; with an
			// empty song title the item title stands alone.
			if (streamInfo.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.getTitle() + newline + newline
						+ streamInfo.getSongTitle();
			else
				activity.trackInfoTitle = item.getTitle();
			// A status of 0 gives the offline string and anything else gives online. The current
			// and unique listener counts fill one resource line, then peak, max and bitrate each
			// get their own line.
			activity.trackInfoShoutcast = ((streamInfo.getStatus() != 0) ? activity
					.getString(R.string.metadata_status_online) : activity
					.getString(R.string.metadata_status_offline))
					+ newline
					+ activity.getString(R.string.metadata_current_listeners,
							new Object[] {
									new Integer(streamInfo.getCurrentListeners()),
									new Integer(streamInfo.getUniqueListeners()) }) + newline
					+ activity.getString(R.string.metadata_peak_listeners,
							new Object[] { new Integer(streamInfo.getPeakListeners()) })
					+ newline
					+ activity.getString(R.string.metadata_max_listeners,
							new Object[] { new Integer(streamInfo.getMaxListeners()) })
					+ newline
					+ activity.getString(R.string.metadata_bitrate,
							new Object[] { new Integer(streamInfo.getBitrate()) });
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoSubtitle = item.getSubtitle();
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoTask();
		activity.showDialog(Audio62965.DIALOG_TRACK_INFO_ID);
	}
}
