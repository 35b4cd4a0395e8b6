package com.garvario.samiyusuf2016;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist. A screen builds its fixed playlist from its four track string-arrays; a
 * playlist manager builds an expanded one, in which each entry of type "playlist" is replaced by
 * the entries of the M3U file at its URL. Expanding runs on the calling thread and can be
 * cancelled from another one.
 */
class PlaylistBuilder {
	private final Playlist playlist = new Playlist();
	private volatile TaskState state = TaskState.PENDING;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	// The screens pass themselves; setTracks takes the context it reads from.
	PlaylistBuilder(Context context) {
	}

	PlaylistBuilder(String id, List<AudioItem> tracks) {
		playlist.id = id;
		playlist.tracks.addAll(tracks);
	}

	PlaylistBuilder(String id, String title) {
		playlist.id = id;
		playlist.title = title;
	}

	static SourceType sourceTypeOf(String type) {
		return SourceType.valueOf(type.trim().toUpperCase(Locale.US));
	}

	PlaylistBuilder setId(String id) {
		playlist.id = id;
		return this;
	}

	PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources res = context.getResources();
		return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
				res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
	}

	PlaylistBuilder setExpandMode(ExpandMode mode) {
		playlist.expandMode = mode;
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		playlist.playlistMode = mode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode mode) {
		playlist.repeatMode = mode;
		return this;
	}

	PlaylistBuilder setOwnerClass(String className) {
		playlist.ownerClass = className;
		return this;
	}

	PlaylistBuilder setTitle(String title) {
		playlist.title = title;
		return this;
	}

	PlaylistBuilder setDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistBuilder setCategory(String category) {
		playlist.category = category;
		return this;
	}

	PlaylistBuilder setArtwork(String artwork) {
		playlist.artwork = artwork;
		return this;
	}

	PlaylistBuilder setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	PlaylistBuilder setDate(String date) {
		playlist.date = date;
		return this;
	}

	PlaylistBuilder setTimestamp(long timestamp) {
		playlist.timestamp = timestamp;
		return this;
	}

	PlaylistBuilder setCurrentIndex(int index) {
		playlist.currentIndex = index;
		return this;
	}

	PlaylistBuilder setOptions(int options) {
		playlist.options = options;
		return this;
	}

	PlaylistBuilder addTracks(List<AudioItem> tracks) {
		playlist.tracks.addAll(tracks);
		return this;
	}

	/**
	 * Adds one track per entry of the four parallel arrays; an entry of type "playlist" adds the
	 * entries of the remote M3U file it names instead. A failed fetch makes build() return null.
	 */
	PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		state = TaskState.RUNNING;
		try {
			for (int i = 0; (i < files.length) && !cancelled; i++) {
				SourceType type = sourceTypeOf(types[i]);
				if (type == SourceType.PLAYLIST) {
					addRemotePlaylist(files[i], descriptions[i]);
				} else {
					playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
		} catch (IOException e) {
			// A cancel disconnects the fetch, which then fails here too.
			if (!cancelled) {
				e.printStackTrace();
			}
			state = TaskState.FAILED;
		}
		return this;
	}

	/**
	 * Reads an M3U file: "#EXTINF:seconds,title" names the next entry, other "#" lines and blank
	 * lines are skipped, any other line is the URL (absolute or relative) of a remote file.
	 */
	private void addRemotePlaylist(String url, String description) throws IOException {
		URL base = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) base.openConnection();
		connection = conn;
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String title = null;
			String line;
			while (!cancelled && ((line = reader.readLine()) != null)) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					title = (comma < 0) ? null : line.substring(comma + 1).trim();
				} else if ((line.length() > 0) && !line.startsWith("#")) {
					String entry = new URL(base, line).toString();
					playlist.tracks.add(new AudioItem(entry, (title != null) ? title : entry.substring(entry.lastIndexOf('/') + 1),
							description, SourceType.REMOTE));
					title = null;
				}
			}
		} finally {
			conn.disconnect();
		}
	}

	// Null when cancelled or when a remote playlist could not be read.
	Playlist build() {
		if (cancelled || (state == TaskState.FAILED)) {
			return null;
		}
		if (playlist.timestamp == 0L) {
			playlist.timestamp = System.currentTimeMillis();
		}
		if (playlist.playlistMode == PlaylistMode.SHUFFLE) {
			playlist.shuffle();
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	void cancel() {
		cancelled = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	boolean isCancelled() {
		return cancelled;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
