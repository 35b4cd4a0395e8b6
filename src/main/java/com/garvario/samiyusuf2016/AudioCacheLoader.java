package com.garvario.samiyusuf2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache map from the app file extra.FILENAME and reports LOADED with it in
 * extra.AUDIO_CACHE; a file not yet written loads as an empty map. Reports ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "com.garvario.samiyusuf2016.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.garvario.samiyusuf2016.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent result = new Intent(BROADCAST_LOADED);
		AudioCacheMap map = new AudioCacheMap();
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
			try {
				map.items.putAll((Map<String, CacheItem>) in.readObject());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Nothing saved yet: the empty map is loaded.
		} catch (IOException | ClassNotFoundException e) {
			result.setAction(BROADCAST_ERROR);
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		sendBroadcast(result);
	}
}
