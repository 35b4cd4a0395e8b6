package com.garvario.samiyusuf2016;

import android.content.Context;

/**
 * Podcast settings kept in the screens' preferences file.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The stored source type, SourceType.STREAM when none was stored. */
	static SourceType getSourceType(Context context) {
		return SourceType.valueOf(context.getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE)
				.getString("SOURCE_TYPE", SourceType.STREAM.name()));
	}
}
