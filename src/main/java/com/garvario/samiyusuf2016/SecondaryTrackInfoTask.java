/*
 * Opens dialog 2 for an item without any lookup result. It removes dialog 3, clears the pending
 * item and load task, sets the title and description from the item, and blanks artist, album, year
 * and Shoutcast text.
 */
package com.garvario.samiyusuf2016;

// Inner class for displaying track info without artist, album or year.
final class SecondaryTrackInfoTask implements Runnable {
	final Audio62959 activity;
	final AudioItem item;

	SecondaryTrackInfoTask(Audio62959 instance, AudioItem trackItem) {
		activity = instance;
		item = trackItem;
	}
	
	public final void run() {
		activity.removeDialog(3);
		Audio62959.clearPendingTrackItem(activity);
		Audio62959.clearTrackLoadTask(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getSubtitle();
		Audio62959.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
