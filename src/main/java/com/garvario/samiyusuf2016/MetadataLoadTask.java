/*
 * Reads tag metadata from an asset file descriptor on a background thread and hands a TrackInfo to
 * a listener on the main thread. doInBackground builds the result through TrackMetadataBuilder and
 * releases the retriever whether or not building succeeded. A null descriptor or a runtime failure
 * yields TrackInfo.empty() rather than null. onCancelled drops the listener. onPostExecute calls
 * the listener only when the task was not cancelled and a listener is still set.
 */
package com.garvario.samiyusuf2016;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements AsyncResultListener {
    private InfoListener listener;
    
    public MetadataLoadTask(InfoListener newListener) {
        super();
        
        listener = newListener;
    }
    
    @Override
    protected final TrackInfo doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others passed in are ignored.
        if (params[0] != null) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor fileDescriptor = params[0];
                // The offset and length are passed because an asset descriptor can cover just a
                // slice of a larger file.
                retriever.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                final TrackMetadataBuilder builder = new TrackMetadataBuilder();
                // When the artist tag is missing (extractMetadata returns null), the album artist
                // tag is used instead; the other fields pass through as read, possibly null.
                return builder.title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                // Not currently handling exception
                e.printStackTrace();
            } catch (RuntimeException re) {
                // Not currently handling exception
                re.printStackTrace();
            } finally {
                try {
                    // This runs after both the return and the catches, so the retriever is freed
                    // on every path.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the first descriptor is null or when building threw a caught exception.
        return TrackInfo.empty();
    }
    
    @Override
    protected final void onCancelled() {
        // Note: onPostExecute is not invoked if task cancelled
        listener = null;
    }
    
    @Override
    protected final void onPostExecute(final TrackInfo trackInfo) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.onTrackInfo(trackInfo);
            }
        }
    }
}
