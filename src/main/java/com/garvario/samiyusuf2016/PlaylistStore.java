/*
 * Loading reads the whole file into memory, parses it and rebuilds the playlist with fromJson.
 * Saving does the reverse with toJson and writes the result in one go. Both move state from
 * RUNNING to FINISHED or FAILED through finish. getPlaylist returns the playlist passed to the
 * constructor or the one from the last completed load.
 */
package com.garvario.samiyusuf2016;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a playlist, with the time it was saved, as JSON in a file of the app's files directory,
 * and loads it back. A load of a missing file throws FileNotFoundException. A playlist manager
 * may set state to CANCELLED from another thread while a load runs.
 */
class PlaylistStore {
	/**
	 * Volatile, so a CANCELLED set by another thread is seen by the read loop in load and by
	 * finish.
	 */
	volatile TaskState state = TaskState.PENDING;
	// When the loaded file was saved (ms); the managers' max-age check reads it.
	long savedAt;
	private Playlist playlist;

	PlaylistStore() {
	}

	PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	void load(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			FileInputStream in = context.openFileInput(filename);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// Reads stop at end of stream or once the state becomes CANCELLED. Cancellation is
				// checked between chunks, so a 20000-byte file takes reads of 8192, 8192 and 3616
				// bytes.
				for (int n; (n = in.read(buffer)) > 0 && (state != TaskState.CANCELLED); ) {
					text.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A cancelled load returns without parsing and without throwing, so playlist and
			// savedAt keep their earlier values and state stays CANCELLED.
			if (state == TaskState.CANCELLED) {
				return;
			}
			JSONObject json = new JSONObject(text.toString("UTF-8"));
			savedAt = json.getLong("savedAt");
			playlist = fromJson(json.getJSONObject("playlist"));
			finish(TaskState.FINISHED);
		} catch (JSONException e) {
			finish(TaskState.FAILED);
			throw new IOException("Bad playlist file " + filename, e);
		} catch (IOException e) {
			finish(TaskState.FAILED);
			throw e;
		}
	}

	/**
	 * Null for a store built without a playlist until a load finishes.
	 */
	Playlist getPlaylist(Context context) {
		return playlist;
	}

	void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			JSONObject json = new JSONObject();
			// savedAt records the time of writing, not playlist.timestamp.
			json.put("savedAt", System.currentTimeMillis());
			json.put("playlist", toJson(playlist));
			// MODE_PRIVATE replaces any earlier contents of the file.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			finish(TaskState.FINISHED);
		} catch (JSONException e) {
			finish(TaskState.FAILED);
			throw new IOException("Cannot write playlist " + filename, e);
		} catch (IOException e) {
			finish(TaskState.FAILED);
			throw e;
		}
	}

	// A cancel set meanwhile is kept.
	private void finish(TaskState end) {
		if (state != TaskState.CANCELLED) {
			state = end;
		}
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isFailed() {
		return state == TaskState.FAILED;
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, so null text fields are left out and fromJson
		// reads them back as null through optString.
		json.put("id", playlist.id);
		json.put("title", playlist.title);
		json.put("description", playlist.description);
		json.put("category", playlist.category);
		json.put("artwork", playlist.artwork);
		json.put("author", playlist.author);
		json.put("date", playlist.date);
		json.put("timestamp", playlist.timestamp);
		json.put("options", playlist.options);
		json.put("currentIndex", playlist.currentIndex);
		// Modes are stored by enum name and read back with valueOf, so renaming a constant stops
		// older files from loading.
		json.put("playlistMode", playlist.playlistMode.name());
		json.put("repeatMode", playlist.repeatMode.name());
		JSONArray order = new JSONArray();
		for (int index : playlist.order) {
			order.put(index);
		}
		json.put("order", order);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.tracks) {
			tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
					.put("subtitle", item.getSubtitle()).put("type", item.getSourceType().name()));
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		// The id, timestamp, options, index, modes, order and tracks are required, and a missing
		// one makes the load fail. The text fields are optional.
		playlist.id = json.getString("id");
		playlist.title = json.optString("title", null);
		playlist.description = json.optString("description", null);
		playlist.category = json.optString("category", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.author = json.optString("author", null);
		playlist.date = json.optString("date", null);
		playlist.timestamp = json.getLong("timestamp");
		playlist.options = json.getInt("options");
		playlist.currentIndex = json.getInt("currentIndex");
		playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray order = json.getJSONArray("order");
		// The order array is rebuilt at the saved length, for example three saved indices give a
		// new int[3].
		playlist.order = new int[order.length()];
		for (int i = 0; i < order.length(); i++) {
			playlist.order[i] = order.getInt(i);
		}
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			playlist.tracks.add(new AudioItem(track.getString("uri"), track.optString("title", null),
					track.optString("subtitle", null), SourceType.valueOf(track.getString("type"))));
		}
		return playlist;
	}
}
