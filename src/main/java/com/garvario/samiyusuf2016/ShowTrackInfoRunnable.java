package com.garvario.samiyusuf2016;

/**
 * Shows track info from the item's title and subtitle alone, without a lookup result.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio62965 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio62965 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio62965.DIALOG_GETTING_INFO_ID);
		audio.clearTrackInfoItem();
		// The pending item and task are cleared before the fields are reset and the dialog
		// reopened.
		audio.clearTrackInfoTask();
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoSubtitle = item.getSubtitle();
		
		audio.resetTrackInfoScroll();
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio62965.DIALOG_TRACK_INFO_ID);
	}
}
