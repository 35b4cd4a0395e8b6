/*
 * Robolectric tests of the Audio62901 screen. Before each test, a local media server starts,
 * AsyncTask work is made synchronous, and the activity is set up with its service work run; the
 * server stops after each test. The tests cover playlist expansion and cache refresh, persisted
 * shuffle and repeat, the track info dialog for bundled, remote and stream rows, downloads, a
 * restored lookup, and ringtone, share and about.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio62901Test {
	/**
	 * The remote file at row 3; the cache, playback and share checks key on this URL.
	 */
	private static final String REMOTE = "http://localhost:8765/remote1.mp3";

	private ActivityController<Audio62901> controller;
	private Audio62901 activity;

	@Before
	public void launch() throws Exception {
		Host.serveMedia();
		// Background work of the screen's tasks runs at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Serving and the executor override come before setup, so tasks started while the activity
		// is created run at once against the server.
		Host.install();
		controller = Robolectric.buildActivity(Audio62901.class).setup();
		activity = controller.get();
		// Called after setup and after each action that starts service work, so assertions see its
		// finished result.
		Host.runServices();
	}

	@After
	public void stopServer() {
		// Runs after every test, pass or fail, so the next launch can serve again.
		Host.stopMedia();
	}

	@Test
	public void expandsListPlaysTappedTrackAndRefreshesCacheOnConnect() throws Exception {
		// LOAD finds no saved list, so it is expanded (the remote playlist gives two rows) and saved.
		ListAdapter adapter = activity.getListAdapter();
		// Rows 0 to 2 are the playlist's own entries and rows 3 and 4 are the two the remote
		// playlist expands into: 3 + 2 = 5.
		assertEquals(5, adapter.getCount());
		assertEquals("Remote Track Two", ((AudioItem) adapter.getItem(4)).getTitle());
		assertTrue(new File(activity.getFilesDir(), "Audio62901_playlist.json").exists());

		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.runServices();
		// Refreshing expands the list a second time, yet the count stays at five, so expansion
		// replaces rows instead of appending them.
		assertEquals(2, Host.broadcasts("PLAYLIST_EXPANDED"));
		assertEquals(5, activity.getListAdapter().getCount());

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Still Waters", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		// A remote track left PLAYING and marked cached without a file: the cache refresh task run
		// when the services connect again stops it and clears the mark, and marks the current track.
		activity.cacheService.setStatus(REMOTE, CacheState.PLAYING);
		activity.cacheService.setCached(REMOTE, true);
		// Pausing and stopping unbinds both service connections and clears cacheBound.
		controller.pause().stop();
		assertFalse(activity.cacheBound);
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

		controller.start();
		// Idling delivers the reconnection and the cache refresh task's result before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.cacheBound);
		assertEquals(CacheState.STOPPED, activity.cacheService.getStatus(REMOTE));
		assertFalse(activity.cacheService.isCached(REMOTE));
		// The current bundled track is keyed by its file name, not a URL.
		assertEquals(CacheState.PLAYING, activity.cacheService.getStatus("still_waters.mp3"));
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		// A fresh activity reads the same modes back, so they are stored outside the first
		// instance.
		Audio62901 restarted = Robolectric.buildActivity(Audio62901.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledRemoteAndStreamFillsDialog() {
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("First Light", text(dialog, R.id.title_text));
		assertEquals("Dawn Chorus Ensemble", text(dialog, R.id.artist_text));
		assertEquals("Opening Pages", text(dialog, R.id.album_text));
		assertEquals("2013", text(dialog, R.id.year_text));
		assertEquals("Opening piece", text(dialog, R.id.description_text));
		// Both null shows the lookup finished and its pending state was cleared.
		assertNull(activity.pendingTrackItem);
		assertNull(activity.loadTask);

		// A remote file: its tags as the stand-in server holds them (FileTask).
		trackInfo(3);
		// The same dialog object is reused; trackInfo prepares it again, so these checks read the
		// new row.
		assertEquals("Remote Track One", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		assertEquals("2016", text(dialog, R.id.year_text));

		// The live stream: the status page of its server (StreamTask), no listener connected.
		trackInfo(2);
		String newline = System.lineSeparator();
		// The item title, a blank line, then the current song; either remote track is accepted as
		// the song.
		assertTrue(text(dialog, R.id.title_text).matches("Live Stream" + newline + newline + "Remote Track (One|Two)"));
		// Online, 0 current and 0 unique listeners, 0 peak, 32 max and 128 bitrate, joined by the
		// line separator.
		assertEquals(String.join(newline, activity.getString(R.string.metadata_status_online),
				activity.getString(R.string.metadata_current_listeners, 0, 0),
				activity.getString(R.string.metadata_peak_listeners, 0),
				activity.getString(R.string.metadata_max_listeners, 32),
				activity.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
		// For a stream the artist row is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void downloadedRemoteTrackPlaysFromCache() throws Exception {
		// Download without playing: AudioCacheService hands the URL to FileDownloader.
		activity.onContextItemSelected(item(12, 3));
		Host.runServices();
		assertTrue(activity.cacheService.isCached(REMOTE));
		File copy = new File(activity.cacheService.getPath(REMOTE));
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote1.mp3").toPath()), Files.readAllBytes(copy.toPath()));

		shadowOf(activity.getListView()).performItemClick(3);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals(REMOTE, activity.audioService.getCurrentItem().getUri());
		// Same URI, but not streamed, so playback comes from the cached copy.
		assertFalse(activity.audioService.isStreaming());
	}

	@Test
	public void trackInfoRestoredWhileListLoadsShowsItsItem() {
		// Rotated with the progress dialog open while the manager loads: no playlist names the folder yet.
		activity.getSharedPreferences("com.garvario.samiyusuf2016.Audio62901.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		AudioItem item = (AudioItem) activity.getListAdapter().getItem(0);
		Audio62901 restored = Robolectric.buildActivity(Audio62901.class).setup(Host.trackInfoProgressState(item)).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("First Light", restored.trackInfoTitle);
		// After the looper idles, the restored lookup has filled the title and the track info
		// dialog was shown last.
		assertEquals(Integer.valueOf(2), shadowOf(restored).getLastShownDialogId());
	}

	@Test
	public void ringtoneShareAndAbout() {
		// Group 1 sets a ringtone: the live stream row only toasts and starts no service, while
		// row 0 starts SetRingtoneService.
		activity.onContextItemSelected(item(1, 2));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		activity.onContextItemSelected(item(1, 0));
		Intent ringtone = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());

		activity.onContextItemSelected(item(4, 3));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Group 4 shares the row's title and URL, separated by one space, in a send intent.
		assertEquals(activity.getString(R.string.listening_to, "Remote Track One " + REMOTE),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// The about menu item shows dialog 0.
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
	}

	/** Long-presses track info of a row; Android prepares the dialog on every show, Robolectric only when it creates it. */
	private Dialog trackInfo(int row) {
		// Group 6 asks for track info; idling lets the lookup result post before dialog 2 is
		// fetched.
		activity.onContextItemSelected(item(6, row));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		activity.onPrepareDialog(2, dialog);
		return dialog;
	}

	private RoboMenuItem item(int group, int row) {
		// The row goes in as the item id and the action as the group id.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
