/*
 * Takes stream status for a chosen item, fills the activity's track-info fields and then shows
 * dialog 2. It first removes dialog 3 and clears the pending item. A null or empty StreamInfo
 * gives just the item's title and an empty status block. Otherwise the current song is appended to
 * the title and a status block is built from string resources.
 */
package com.garvario.samiyusuf2016;

final class StreamInfoHandler implements MetadataListener2 {
    final Audio62901 activity;
    final AudioItem item;
    
    StreamInfoHandler(final Audio62901 audioActivity, final AudioItem trackItem) {
        activity = audioActivity;
        item = trackItem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        
        Audio62901.clearPendingTrackItem(activity);
        
        // The empty case is found by reference equality with StreamInfo.empty().
        if ((info == null) || (info == StreamInfo.empty())) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            final String newline = System.getProperty("line.separator");
            // For example, item title Radio and song Track give Radio, a blank line, then Track;
            // an empty song title leaves the item title alone.
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Any nonzero status reads as online. The five lines (status, current and unique
            // listeners, peak, max, bitrate) are joined by line separators with none at the end.
            activity.trackInfoShoutcast = (
                ((info.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + newline + 
                activity.getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())) + newline + 
                activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())) + newline + 
                activity.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())) + newline + 
                activity.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())));
        }
        // Artist, album and year are cleared on every path; the subtitle always comes from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoSubtitle = item.getSubtitle();
        
        Audio62901.resetTrackInfoScrollY(activity);
        
        activity.showingTrackInfo = true;
        // The load task reference is cleared before the dialog is shown.
        Audio62901.clearLoadTask(activity);
        activity.showDialog(2);
    }
}
