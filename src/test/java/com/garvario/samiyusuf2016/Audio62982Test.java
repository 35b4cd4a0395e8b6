/*
 * Drives the Audio62982 list screen under Robolectric, starting each test from the activity that
 * launch() builds after Host has served media and installed. It checks that the list expands into
 * five rows and is saved to a file, and that a refresh expands it again without adding rows. It
 * also checks that a tapped row plays and that both service connections close on stop. Further
 * tests cover mode persistence, downloading and playing the remote track from cache, and the track
 * info dialog for three kinds of row. The rest cover restoring that dialog while a load is under
 * way, and the ringtone, share and about actions.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Audio62982Test {
	/**
	 * Key for the remote row in the cache service's status and path maps.
	 */
	private static final String REMOTE = "http://localhost:8765/remote2.mp3";

	private ActivityController<Audio62982> controller;
	private Audio62982 activity;

	@Before
	public void launch() throws Exception {
		Host.serveMedia();
		Host.install();
		controller = Robolectric.buildActivity(Audio62982.class).setup();
		activity = controller.get();
		Host.runServices();
	}

	@After
	public void stopServer() {
		Host.stopMedia();
	}

	@Test
	public void expandsListPlaysTappedTrackAndBindsCacheBesideService() throws Exception {
		// LOAD finds no saved list, so it is expanded (the remote playlist gives two rows) and saved.
		ListAdapter adapter = activity.getListAdapter();
		// Five rows, the last of them the second remote track; the expanded list is also written
		// to the app's files directory.
		assertEquals(5, adapter.getCount());
		assertEquals("Remote Track Two", ((AudioItem) adapter.getItem(4)).getTitle());
		assertTrue(new File(activity.getFilesDir(), "Audio62982_playlist.json").exists());
		assertNotNull(activity.audioCacheService);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.runServices();
		// Two expansions are counted, one at launch and one for the refresh, while the count stays
		// at five.
		assertEquals(2, Host.broadcasts("PLAYLIST_EXPANDED"));
		assertEquals(5, activity.getListAdapter().getCount());

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		// Row 1 is Northern Lights, and tapping it must leave the service Playing.
		assertEquals("Northern Lights", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		controller.pause().stop();
		assertFalse(activity.cacheServiceBound);
		// Both the audio service connection and the cache service connection are released, so two
		// unbound connections are expected.
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		// On this screen, the shuffle mode is read from the activity's playlist, not from the
		// audio service.
		assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		// A fresh activity must read both modes back.
		Audio62982 restarted = Robolectric.buildActivity(Audio62982.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledRemoteAndStreamFillsDialog() throws Exception {
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Autumn Lanterns", text(dialog, R.id.title_text));
		assertEquals("Cedar Hall Quintet", text(dialog, R.id.artist_text));
		assertEquals("Lantern Season", text(dialog, R.id.album_text));
		assertEquals("Chamber piece", text(dialog, R.id.description_text));
		// The pending item must be cleared once the dialog has been filled.
		assertNull(activity.pendingTrackInfoItem);

		// The remote file's tags are read from its URL (FileTask).
		dialog = trackInfo(4);
		assertTrue(dialog.isShowing());
		assertEquals("Remote Track Two", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		assertEquals("2015", text(dialog, R.id.year_text));

		// The live stream shows its server's status page (StreamTask; peak listeners depend on earlier tests).
		dialog = trackInfo(2);
		assertTrue(text(dialog, R.id.title_text).matches("Live Stream\\R\\RRemote Track (One|Two)"));
		// The lines are checked by position, and status[2], the peak count, is skipped.
		String[] status = text(dialog, R.id.shoutcast_text).split("\\R");
		assertEquals(activity.getString(R.string.metadata_status_online), status[0]);
		assertEquals(activity.getString(R.string.metadata_current_listeners, 0, 0), status[1]);
		assertEquals(activity.getString(R.string.metadata_max_listeners, 32), status[3]);
		assertEquals(activity.getString(R.string.metadata_bitrate, 128), status[4]);
		// The stream row shows its own description.
		assertEquals("Live radio", text(dialog, R.id.description_text));
	}

	@Test
	public void downloadedRemoteTrackPlaysFromCache() throws Exception {
		// Download without playing: AudioCacheService hands the URL to FileDownloader.
		activity.onContextItemSelected(item(12, 4));
		Host.runServices();
		assertEquals(CacheState.DOWNLOADED, activity.audioCacheService.getStatus(REMOTE));
		assertTrue(activity.isCached(REMOTE));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote2.mp3")),
				Files.readAllBytes(Paths.get(activity.audioCacheService.getPath(REMOTE))));

		// Tapping the same row afterwards plays the copy rather than streaming it.
		shadowOf(activity.getListView()).performItemClick(4);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertFalse(activity.audioService.isStreaming());
	}

	@Test
	public void trackInfoRestoredWhileListLoadsShowsItsItem() {
		// Rotated with the progress dialog open while the manager loads: no playlist names the folder yet.
		activity.getSharedPreferences("com.garvario.samiyusuf2016.Audio62982.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		AudioItem item = (AudioItem) activity.getListAdapter().getItem(0);
		Audio62982 restored = Robolectric.buildActivity(Audio62982.class).setup(Host.trackInfoProgressState(item)).get();
		shadowOf(Looper.getMainLooper()).idle();
		// The restored state must lead to the first item's title and to dialog 2 being the last
		// one shown.
		assertEquals("Autumn Lanterns", restored.trackInfoTitle);
		assertEquals(Integer.valueOf(2), shadowOf(restored).getLastShownDialogId());
	}

	@Test
	public void ringtoneShareAndAbout() {
		// Row 2 is the live stream, so the ringtone action only shows a toast and starts no
		// service.
		activity.onContextItemSelected(item(1, 2));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		activity.onContextItemSelected(item(1, 0));
		Intent ringtone = shadowOf(activity.getApplication()).getNextStartedService();
		// A bundled row starts SetRingtoneService.
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());

		activity.onContextItemSelected(item(4, 0));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For a bundled row, the shared text is the title followed by its description in
		// parentheses.
		assertEquals(activity.getString(R.string.listening_to, "Autumn Lanterns (Chamber piece)"),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// The about menu shows dialog 0.
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
	}

	// Opens the track info of a row through the context menu and waits for its task. Robolectric
	// prepares a managed dialog only when it creates it (a device does on every showDialog), so
	// the last one is removed first.
	private Dialog trackInfo(int row) throws Exception {
		// Removing dialog 2 makes the next show create it again, so Robolectric prepares it with
		// the new row.
		activity.removeDialog(2);
		activity.onContextItemSelected(item(6, row));
		((AsyncTask<?, ?, ?>) activity.trackInfoTask).get();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getDialogById(2);
	}

	private RoboMenuItem item(int group, int row) {
		// The row goes in as the item id and the action as the group id, with group 6 used for
		// track info.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private static String text(Dialog dialog, int id) {
		// Expects a TextView with this id in the dialog.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
