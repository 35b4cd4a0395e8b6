/*
 * Serializes the items of the given cache map into a private app file and broadcasts the outcome,
 * with the file name echoed so the receiver can match the result to the request.
 */
package com.garvario.samiyusuf2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

// Writes the cache map given in extra.AUDIO_CACHE to the app file extra.FILENAME; reports SAVED or ERROR.
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "com.garvario.samiyusuf2016.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.garvario.samiyusuf2016.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent result = new Intent(BROADCAST_SAVED);
		try {
			// MODE_PRIVATE replaces any earlier contents of the file.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				// Only the items map is written, which is the shape AudioCacheLoader casts back to
				// a Map.
				out.writeObject(((AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE)).items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result.setAction(BROADCAST_ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(result);
	}
}
