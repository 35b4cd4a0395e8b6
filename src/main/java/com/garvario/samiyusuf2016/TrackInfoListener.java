/*
 * Handles a track info lookup result for Audio62965: it removes the getting-info dialog, resets
 * the track info fields from the item, adds artist, album and year when a result arrived, and
 * shows the track info dialog.
 */
package com.garvario.samiyusuf2016;

final class TrackInfoListener implements InfoListener
{
	final Audio62965 audio;
	final AudioItem item;
	
	TrackInfoListener(Audio62965 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio62965.DIALOG_GETTING_INFO_ID);
		
		audio.clearTrackInfoItem();
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoSubtitle = item.getSubtitle();

		// A null result leaves artist, album and year as empty strings, so only the title and
		// subtitle have content.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		}

		audio.resetTrackInfoScroll();

		audio.showingTrackInfo = true;
		// The task is cleared after showingTrackInfo is set, just before the dialog opens.
		audio.clearTrackInfoTask();
		audio.showDialog(Audio62965.DIALOG_TRACK_INFO_ID);
	}
}
