package com.garvario.samiyusuf2016;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play modes and player state. The list order
 * is fixed; under PlaylistMode.SHUFFLE the tracks play in a separate random order. Built by
 * PlaylistBuilder, saved and loaded by PlaylistStore.
 */
public class Playlist {
	private static final Random random = new Random();

	// Set by PlaylistBuilder and PlaylistStore.
	String id = "";
	String title;
	String description;
	String category;
	String artwork;
	String author;
	String date;
	long timestamp;
	int options;
	String ownerClass;
	ExpandMode expandMode;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	int[] order = new int[0];
	int currentIndex = -1;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;

	Playlist() {
	}

	/**
	 * True when the screen's track types name a remote playlist (type "playlist") with a file, so
	 * the playlist must be expanded by the screen's playlist manager.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; (i < types.length) && (i < files.length); i++) {
			if (PlaylistBuilder.sourceTypeOf(types[i]) == SourceType.PLAYLIST && (files[i].length() > 0)) {
				return true;
			}
		}
		return false;
	}

	// Called before the screens compare playlists. The comparisons read only each playlist's own
	// fields, so there is nothing to prepare.
	static void prepareComparison() {
	}

	String getId() {
		return id;
	}

	// The asset folder is the id's first part: "Audio62959/playlist_..." gives "Audio62959".
	String getFolder() {
		int slash = id.indexOf('/');
		return (slash < 0) ? "" : id.substring(0, slash);
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getCategory() {
		return category;
	}

	String getArtwork() {
		return artwork;
	}

	String getAuthor() {
		return author;
	}

	String getDate() {
		return date;
	}

	long getTimestamp() {
		return timestamp;
	}

	int getOptions() {
		return options;
	}

	List<AudioItem> getTracks() {
		return Collections.unmodifiableList(tracks);
	}

	int size() {
		return tracks.size();
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < tracks.size());
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	String getTrackKey(int index) {
		return isValidIndex(index) ? tracks.get(index).getUri() : null;
	}

	int indexOfItem(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return (index != -1) && (index == currentIndex);
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	// A list switched to SHUFFLE without a play order of its own gets one.
	void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		if ((mode == PlaylistMode.SHUFFLE) && (order.length != tracks.size())) {
			shuffle();
		}
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
	}

	// Gives the tracks a new random play order, used under PlaylistMode.SHUFFLE.
	void shuffle() {
		order = new int[tracks.size()];
		for (int i = 0; i < order.length; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
	}

	boolean hasSameOrder(Playlist other) {
		return (other != null) && Arrays.equals(order, other.order);
	}

	// The same list: the same id and the same tracks in the same list order.
	boolean hasSameItems(Playlist other) {
		if ((other == null) || !id.equals(other.id) || (other.tracks.size() != tracks.size())) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameItem(other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the next track in play order. At the end of a track (AUTOMATIC) under
	 * RepeatMode.ONE_TRACK the current track stays. Past the last track ALL_TRACKS wraps to the
	 * first; otherwise there is no current track (-1). With no current track it starts at the first.
	 */
	void moveToNext(AdvanceMode mode) {
		if (tracks.isEmpty() || ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1))) {
			return;
		}
		int position = playPosition() + 1;
		if (position >= tracks.size()) {
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
		}
		currentIndex = (position == -1) ? -1 : trackAt(position);
	}

	// Moves to the previous track in play order. Before the first, ALL_TRACKS wraps to the last;
	// otherwise the first stays.
	void moveToPrevious() {
		if (tracks.isEmpty()) {
			return;
		}
		int position = playPosition() - 1;
		if (position < 0) {
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? tracks.size() - 1 : 0;
		}
		currentIndex = trackAt(position);
	}

	private boolean shuffled() {
		return (playlistMode == PlaylistMode.SHUFFLE) && (order.length == tracks.size());
	}

	// The current track's position in play order, -1 with none.
	private int playPosition() {
		if (!shuffled() || (currentIndex == -1)) {
			return currentIndex;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		return shuffled() ? order[position] : position;
	}
}
