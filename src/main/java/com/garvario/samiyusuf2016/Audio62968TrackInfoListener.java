/*
 * Fills the player's track info fields from the item and the fetched metadata, then replaces the
 * progress dialog with the track info dialog.
 */
package com.garvario.samiyusuf2016;

final class Audio62968TrackInfoListener implements InfoListener
{
	final Audio62968 audio;
	final AudioItem item;
	
	Audio62968TrackInfoListener(Audio62968 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio62968.PROGRESS_DIALOG);
		
		audio.trackInfoItem = null;
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getSubtitle();

		// With a null result the popup still opens, showing only the item's title and subtitle.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		}

		// Opens the popup scrolled to the top.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(Audio62968.TRACK_INFO_DIALOG);
	}
}
