/*
 * Drives the Audio62978 list screen under Robolectric, starting each test from the activity that
 * launch() builds after Host has served media and installed. It checks the four-row list, playback
 * of a tapped row, and the cache states that are resynced when the services bind again after a
 * stop. It also checks mode persistence across a new activity, downloading a remote row, and the
 * track info dialog for a bundled, a remote and a stream row. The remaining tests cover ringtone,
 * share and about. Unlike the other screen tests, trackInfo keeps the same dialog and calls
 * onPrepareDialog itself to refill it.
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Audio62978Test {
	/**
	 * Key for this remote row in the cache service's status and path maps, and the text expected
	 * at the end of the shared message.
	 */
	private static final String REMOTE = "http://localhost:8765/remote2.mp3";

	private ActivityController<Audio62978> controller;
	private Audio62978 activity;

	@Before
	public void launch() throws Exception {
		Host.serveMedia();
		Host.install();
		controller = Robolectric.buildActivity(Audio62978.class).setup();
		activity = controller.get();
		Host.runServices();
	}

	@After
	public void stopServer() {
		Host.stopMedia();
	}

	@Test
	public void listsTracksPlaysTappedOneAndSyncsCacheStatesOnBind() throws Exception {
		ListAdapter adapter = activity.getListAdapter();
		// Four rows, with the second of them titled Mountain Path.
		assertEquals(4, adapter.getCount());
		assertEquals("Mountain Path", ((AudioItem) adapter.getItem(1)).getTitle());
		assertNotNull(activity.audioCacheService);

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		// Tapping row 1 must leave the service Playing and put that row's title in the track title
		// view.
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Mountain Path", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		// The cache task, run when the services bind again, makes the cache states follow playback.
		activity.audioCacheService.setStatus(REMOTE, CacheState.PLAYING);
		// Makes AsyncTasks run inline on the calling thread, so the cache task that start()
		// launches has finished before the assertions run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.pause().stop();
		assertFalse(activity.cacheServiceBound);
		// Stopping the activity releases both service connections, so two unbound connections are
		// expected.
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		// Restarts the same activity, which binds the services again without rebuilding it.
		controller.start();
		shadowOf(Looper.getMainLooper()).idle();
		// After the resync, the stale PLAYING on the remote becomes STOPPED and the bundled track
		// that is playing, keyed by its file name, reads PLAYING.
		assertEquals(CacheState.STOPPED, activity.audioCacheService.getStatus(REMOTE));
		assertEquals(CacheState.PLAYING, activity.audioCacheService.getStatus("mountain_path.mp3"));
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		// Shuffle is set from the menu and repeat from one tap on the indicator box.
		assertEquals(PlaylistMode.SHUFFLE, activity.audioService.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		// A fresh activity must read both modes back.
		Audio62978 restarted = Robolectric.buildActivity(Audio62978.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void downloadedRemoteTrackPlaysFromCache() throws Exception {
		// Download without playing: AudioCacheService hands the URL to FileDownloader; the tap then plays the copy.
		activity.onContextItemSelected(item(12, 2));
		Host.runServices();
		// Row 2 is the remote track; after the services run, its status is DOWNLOADED and the file
		// holds the same bytes as the stub.
		assertEquals(CacheState.DOWNLOADED, activity.audioCacheService.getStatus(REMOTE));
		assertTrue(activity.isCached(REMOTE));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote2.mp3")),
				Files.readAllBytes(Paths.get(activity.audioCacheService.getPath(REMOTE))));

		shadowOf(activity.getListView()).performItemClick(2);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		// The tap now plays the copy, so the service is not streaming.
		assertFalse(activity.audioService.isStreaming());
	}

	@Test
	public void trackInfoOfBundledRemoteAndStreamFillsDialog() throws Exception {
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Evening Breeze", text(dialog, R.id.title_text));
		assertEquals("Harbor Lights Ensemble", text(dialog, R.id.artist_text));
		assertEquals("Coastal Hours", text(dialog, R.id.album_text));
		// The pending item must be cleared once the dialog has been filled.
		assertNull(activity.pendingTrackInfoItem);

		// The remote file's tags are read from its URL.
		dialog = trackInfo(2);
		assertEquals("Remote Track Two", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		// The year is read from the remote file's tags.
		assertEquals("2015", text(dialog, R.id.year_text));

		// The live stream shows its server's status page, no listener connected.
		dialog = trackInfo(3);
		// The dialog builds its lines with the platform line separator, so the expected text is
		// joined the same way.
		String newline = System.lineSeparator();
		assertTrue(text(dialog, R.id.title_text).matches("Live Stream" + newline + newline + "Remote Track (One|Two)"));
		// Here the whole status block is compared, including a peak count of 0, in order: status,
		// current, peak, maximum and bitrate.
		assertEquals(String.join(newline, activity.getString(R.string.metadata_status_online),
				activity.getString(R.string.metadata_current_listeners, 0, 0),
				activity.getString(R.string.metadata_peak_listeners, 0),
				activity.getString(R.string.metadata_max_listeners, 32),
				activity.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoRestoredWhileListLoadsShowsItsItem() {
		// Rotated with the progress dialog open while the manager loads: no playlist names the folder yet.
		activity.getSharedPreferences("com.garvario.samiyusuf2016.Audio62978.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		AudioItem item = (AudioItem) activity.getListAdapter().getItem(0);
		Audio62978 restored = Robolectric.buildActivity(Audio62978.class).setup(Host.trackInfoProgressState(item)).get();
		shadowOf(Looper.getMainLooper()).idle();
		// The restored state must lead to the first item's title and to dialog 2 being the last
		// one shown.
		assertEquals("Evening Breeze", restored.trackInfoTitle);
		assertEquals(Integer.valueOf(2), shadowOf(restored).getLastShownDialogId());
	}

	@Test
	public void ringtoneShareAndAbout() {
		// Row 3 is the live stream here, so the ringtone action only shows a toast and starts no
		// service.
		activity.onContextItemSelected(item(1, 3));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		activity.onContextItemSelected(item(1, 0));
		// A bundled row starts SetRingtoneService.
		Intent ringtone = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());

		activity.onContextItemSelected(item(4, 2));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For a remote row, the shared text is the title followed by the URL.
		assertEquals(activity.getString(R.string.listening_to, "Remote Track Two http://localhost:8765/remote2.mp3"),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// The about menu shows dialog 0.
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
	}

	/** Long-presses track info of a row; Android prepares the dialog on every show, Robolectric only when it creates it. */
	private Dialog trackInfo(int row) throws Exception {
		activity.onContextItemSelected(item(6, row));
		((AsyncTask<?, ?, ?>) activity.trackInfoTask).get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		// Calling onPrepareDialog by hand refills the dialog object created on the first call, so
		// each row's text replaces the one before.
		activity.onPrepareDialog(2, dialog);
		return dialog;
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
