/*
 * Copies a track info lookup result into the activity and opens dialog 2 after removing dialog 3.
 * The stored item always supplies the title and description, and the pending item and load task
 * are cleared.
 */
package com.garvario.samiyusuf2016;

// Inner class for displaying track info once it is available.
final class SecondaryTrackInfoCallback implements InfoListener {
	final Audio62959 activity;
	final AudioItem item;

	SecondaryTrackInfoCallback(Audio62959 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio62959.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.getTitle();
		// If the lookup gave nothing, artist, album and year become empty strings rather than
		// keeping the previous track's values, and the dialog still opens.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.getArtist();
			activity.trackInfoAlbum = trackInfo.getAlbum();
			activity.trackInfoYear = trackInfo.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getSubtitle();
		Audio62959.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Audio62959.clearTrackLoadTask(activity);
		activity.showDialog(2);
	}
}
