/*
 * Shows track info for an item with no lookup result. It removes dialog 3, clears the pending item
 * and load task, blanks artist, album, year and Shoutcast text, and opens dialog 2 with only the
 * item's title and subtitle.
 */
package com.garvario.samiyusuf2016;

// Inner class for displaying track info without artist, album or year.
final class PrimaryTrackInfoTask implements Runnable {
	final Audio62901 activity;
	final AudioItem item;

	PrimaryTrackInfoTask(Audio62901 instance, AudioItem trackItem) {
		activity = instance;
		item = trackItem;
	}
	
	public final void run() {
		activity.removeDialog(3);
		Audio62901.clearPendingTrackItem(activity);
		Audio62901.clearLoadTask(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoSubtitle = item.getSubtitle();
		Audio62901.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
