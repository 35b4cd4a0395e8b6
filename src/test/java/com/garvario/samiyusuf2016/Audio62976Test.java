/*
 * Drives the Audio62976 list screen under Robolectric and checks its behaviour end to end. It
 * covers how the playlist is expanded and saved, how tapping a row plays it through the bound
 * audio service, and how shuffle and repeat modes carry into a new activity. It also covers the
 * context-menu actions (track info, download, ringtone, share) and the about menu. Each test
 * starts from the activity built in launch(), after Host has served media and installed. After any
 * action whose work runs in a service, a test calls Host.runServices before asserting. The helpers
 * at the end build context-menu items and read dialog text.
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
import android.os.AsyncTask;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Audio62976Test {
	/**
	 * Kept so a test can drive later lifecycle steps, such as pause and stop, on the same activity
	 * that launch() built.
	 */
	private ActivityController<Audio62976> controller;
	private Audio62976 activity;

	@Before
	public void launch() throws Exception {
		Host.serveMedia();
		Host.install();
		// setup() takes the activity through create, start and resume, so the list and the service
		// bindings exist before the services are run.
		controller = Robolectric.buildActivity(Audio62976.class).setup();
		activity = controller.get();
		// Runs the service work started during setup, so every test begins with the list that LOAD
		// produced already in the adapter.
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
		// Five rows, including the two that the remote playlist gives; the second of those two
		// sits at index 4.
		assertEquals(5, adapter.getCount());
		assertEquals("Remote Track Two", ((AudioItem) adapter.getItem(4)).getTitle());
		assertTrue(new File(activity.getFilesDir(), "Audio62976_playlist.json").exists());
		assertTrue(activity.cacheServiceBound);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.runServices();
		// Two expansions are counted, one at launch and one for the refresh, yet the row count
		// stays at five, so the refresh must not append the remote rows a second time.
		assertEquals(2, Host.broadcasts("PLAYLIST_EXPANDED"));
		assertEquals(5, activity.getListAdapter().getCount());

		// Taps the second row; the player state and the title view confirm which track started.
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Olive Grove", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		controller.pause().stop();
		assertFalse(activity.cacheServiceBound);
		// Stopping the activity releases both connections, to the audio service and to the cache
		// service, which is why two unbound connections are expected.
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		// Shuffle is set from the menu and repeat from the indicator box, where one tap is
		// expected to give ONE_TRACK.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.audioService.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		// A second activity built from scratch must read the same modes, so they have to be stored
		// outside the first instance.
		Audio62976 restarted = Robolectric.buildActivity(Audio62976.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledRemoteAndStreamFillsDialog() throws Exception {
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Sunrise Prayer", text(dialog, R.id.title_text));
		assertEquals("Crescent Voices", text(dialog, R.id.artist_text));
		assertEquals("Open Gates", text(dialog, R.id.album_text));
		assertEquals("Vocal ensemble", text(dialog, R.id.description_text));
		// Once the task has filled the dialog, no item may be left pending.
		assertNull(activity.pendingTrackInfoItem);

		// A remote file's tags are read from its URL (FileTask).
		dialog = trackInfo(3);
		assertTrue(dialog.isShowing());
		assertEquals("Remote Track One", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		assertEquals("2016", text(dialog, R.id.year_text));

		// The live stream's status comes from the server's status page (StreamTask), no tags; the
		// peak listener count is the server's since it started, so it is left out.
		dialog = trackInfo(2);
		assertTrue(dialog.isShowing());
		// The title joins the stream name and the current track with a blank line, where \R
		// matches any line break; either remote track may be on air, so both names are accepted.
		assertTrue(text(dialog, R.id.title_text).matches("Live Stream\\R\\RRemote Track (One|Two)"));
		// The lines are checked by position, and status[2], the peak count, is skipped.
		String[] status = text(dialog, R.id.shoutcast_text).split("\\R");
		assertEquals("Stream is online", status[0]);
		assertEquals("Listeners: 0 (0 unique)", status[1]);
		assertEquals("Max listeners: 32", status[3]);
		assertEquals("Bitrate: 128 kbps", status[4]);
		// For the stream, the artist line is hidden instead of being shown empty.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Live radio", text(dialog, R.id.description_text));
	}

	@Test
	public void downloadedRemoteTrackPlaysFromCache() throws Exception {
		// Before the download the remote track plays from its URL.
		String remote = Host.MEDIA + "remote1.mp3";
		shadowOf(activity.getListView()).performItemClick(3);
		Host.runServices();
		// Before any download, the remote row plays straight from its URL.
		assertTrue(activity.audioService.isStreaming());

		// Download without autoplay: AudioCacheService hands the URL to FileDownloader; the next tap
		// plays the local copy.
		activity.onContextItemSelected(item(12, 3));
		Host.runServices();
		assertTrue(activity.isCached(remote));
		// The cached copy must match the served stub byte for byte, and its path comes from the
		// cache service's map keyed by the URL.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote1.mp3")),
				Files.readAllBytes(Paths.get(activity.audioCacheService.getPath(remote))));

		shadowOf(activity.getListView()).performItemClick(3);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		// The second tap plays the local copy, so the service no longer streams.
		assertFalse(activity.audioService.isStreaming());
	}

	@Test
	public void trackInfoRestoredWhileListLoadsShowsItsItem() {
		// Rotated with the progress dialog open while the manager loads: no playlist names the folder yet.
		activity.getSharedPreferences("com.garvario.samiyusuf2016.Audio62976.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		AudioItem item = (AudioItem) activity.getListAdapter().getItem(0);
		// setup(Bundle) restores the saved state that Host builds for a track info progress dialog
		// about the first item.
		Audio62976 restored = Robolectric.buildActivity(Audio62976.class).setup(Host.trackInfoProgressState(item)).get();
		// Idling the main looper runs the posted work that resolves the restored item and shows
		// its info dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sunrise Prayer", restored.trackInfoTitle);
		// The info dialog, id 2, must be the last one shown, titled with the restored item.
		assertEquals(Integer.valueOf(2), shadowOf(restored).getLastShownDialogId());
	}

	@Test
	public void ringtoneShareAndAbout() {
		// Row 2 is the live stream, so setting it as a ringtone only shows a toast and starts no
		// service.
		activity.onContextItemSelected(item(1, 2));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		// A bundled row instead starts SetRingtoneService.
		activity.onContextItemSelected(item(1, 0));
		Intent ringtone = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());

		activity.onContextItemSelected(item(4, 0));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is built from the row's title alone.
		assertEquals(activity.getString(R.string.listening_to, "Sunrise Prayer"), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// The about menu shows dialog 0.
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
	}

	/**
	 * Track info of a row from its context menu, once its task is done. Robolectric prepares a managed
	 * dialog only when it creates it (a device on every showDialog), so the info dialog is made anew.
	 */
	private Dialog trackInfo(int row) throws Exception {
		// Without this removal, the second and third calls would get back the first dialog, still
		// holding the first row's text.
		activity.removeDialog(Audio62976.DIALOG_TRACK_INFO);
		activity.onContextItemSelected(item(6, row));
		((AsyncTask<?, ?, ?>) activity.trackInfoTask).get();
		// get() blocks until the background work is done, and idling the main looper then delivers
		// its result, which fills and shows the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getDialogById(2);
	}

	private RoboMenuItem item(int group, int row) {
		// The row goes in as the item id and the action as the group id; for example, group 6 is
		// the track info entry that trackInfo uses.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private static String text(Dialog dialog, int id) {
		// Works only for views that are TextViews and are present in the dialog's layout.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
