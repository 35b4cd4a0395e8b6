package com.garvario.samiyusuf2016;

/**
 * Shows track info from the item's title and description alone, without a lookup result.
 */
final class ClearTrackInfoRunnable implements Runnable
{
	final Audio62966 audio;
	final AudioItem item;
	
	ClearTrackInfoRunnable(Audio62966 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio62966.DIALOG_GETTING_INFO_ID);
		audio.trackInfoItem = null;
		// The pending item and task are cleared before the fields are reset and the dialog
		// reopened.
		audio.trackInfoTask = null;
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getSubtitle();
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio62966.DIALOG_TRACK_INFO_ID);
	}
}
