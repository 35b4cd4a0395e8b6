/*
 * Fills the activity's track info fields from a lookup result and opens dialog 2 after removing
 * dialog 3. The item given to the constructor always supplies the title and subtitle, whatever the
 * result holds.
 */
package com.garvario.samiyusuf2016;

// Inner class for displaying track info once it is available.
final class PrimaryTrackInfoCallback implements InfoListener {
	final Audio62901 activity;
	final AudioItem item;

	PrimaryTrackInfoCallback(Audio62901 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio62901.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so that values from an earlier track are not shown.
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
		activity.trackInfoSubtitle = item.getSubtitle();
		Audio62901.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Audio62901.clearLoadTask(activity);
		activity.showDialog(2);
	}
}
