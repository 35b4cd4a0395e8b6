/*
 * Receives stream metadata for a track info request in Audio62966: it removes the getting-info
 * dialog, fills the activity's track info fields from the item and the stream statistics, and
 * shows the track info dialog. The pending item and task are cleared along the way, and artist,
 * album and year are always left empty.
 */
package com.garvario.samiyusuf2016;

final class MetadataListener implements MetadataListener2
{
	final Audio62966 audio;
	final AudioItem item;
	
	MetadataListener(Audio62966 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		audio.removeDialog(Audio62966.DIALOG_GETTING_INFO_ID);

		audio.trackInfoItem = null;
		
		// A null result and the shared empty StreamInfo (compared by reference) both count as no
		// data. Otherwise a status of 0 reads as offline and any other value as online.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
		{
			String eol = System.getProperty("line.separator");
			
			if (streamInfo.getSongTitle().length() > 0)
			{
				// Example: item title "Live" and song title "Song A" give "Live", a blank line,
				// then "Song A".
				audio.trackInfoTitle = item.getTitle() + eol + eol + streamInfo.getSongTitle();
			} 
			else
			{
				audio.trackInfoTitle = item.getTitle();
			}
			
			// The stream statistics go into the shoutcast field.
			audio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + eol +
					audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + eol +
					audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + eol +
					audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + eol +
					audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		}
		else
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getSubtitle();
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		// showingTrackInfo is set before showDialog, so the flag is already true while the dialog
		// is created.
		audio.showDialog(Audio62966.DIALOG_TRACK_INFO_ID);
	}
}
