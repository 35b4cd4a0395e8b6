/*
 * Runs the Audio62959 player screen under Robolectric against a local media server and checks the
 * track list, playback, cache marks after the services reconnect, saved shuffle and repeat modes,
 * the track info dialog for bundled, remote and live-stream rows, a download without playback, and
 * the ringtone, share and about actions. Before each test, launch serves the media, calls
 * Host.install, builds the activity through setup and then lets Host run the services. stopServer
 * ends the serving after each test. The item helper builds context-menu items: the group id picks
 * the action and the item id carries the row. trackInfo and text read the managed dialog back.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio62959Test {
	/**
	 * URL of the remote file in row 2. Tests use it as the cache key and in the expected share
	 * text.
	 */
	private static final String REMOTE = "http://localhost:8765/remote1.mp3";

	/**
	 * The controller is kept so that pause, stop and start act on the same instance that activity
	 * refers to.
	 */
	private ActivityController<Audio62959> controller;
	private Audio62959 activity;

	@Before
	public void launch() throws Exception {
		Host.serveMedia();
		// Background work of the screen's tasks runs at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Host.install();
		// setup drives create, start, postCreate, resume and visible, so the screen is bound and
		// showing its list before Host.runServices.
		controller = Robolectric.buildActivity(Audio62959.class).setup();
		activity = controller.get();
		// Runs after setup so the services the activity started or bound have acted before any
		// test inspects them.
		Host.runServices();
	}

	@After
	public void stopServer() {
		Host.stopMedia();
	}

	@Test
	public void listsTracksPlaysTappedOneAndRefreshesCacheOnConnect() throws Exception {
		ListAdapter adapter = activity.getListAdapter();
		// Four rows. Later tests treat row 0 as bundled, row 2 as the remote file at REMOTE and
		// row 3 as the live stream.
		assertEquals(4, adapter.getCount());
		assertEquals("Quiet Harbour", ((AudioItem) adapter.getItem(1)).getTitle());
		assertNotNull(activity.audioCacheService);

		shadowOf(activity.getListView()).performItemClick(1);
		// The tap only asks the player service to play; runServices lets it act before the state
		// and title view are checked.
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Quiet Harbour", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		// A remote track left PLAYING and marked cached without a file: the cache refresh task run
		// when the services connect again stops it and clears the mark, and marks the current track.
		activity.audioCacheService.setStatus(REMOTE, CacheState.PLAYING);
		activity.audioCacheService.setCached(REMOTE, true);
		// Stopping drops both bindings, player and cache, which is why two unbound connections are
		// expected and cacheBound is false.
		controller.pause().stop();
		assertFalse(activity.cacheBound);
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

		// Only start is driven, and one idle is enough because the executor override ran the
		// task's background work inline; the idle delivers its result and the bind callbacks.
		controller.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.cacheBound);
		assertEquals(CacheState.STOPPED, activity.audioCacheService.getStatus(REMOTE));
		assertFalse(activity.audioCacheService.isCached(REMOTE));
		assertEquals(CacheState.PLAYING, activity.audioCacheService.getStatus("quiet_harbour.mp3"));
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		// Shuffle is set from the options menu and repeat from the indicator box; a single tap
		// gives ONE_TRACK.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		// A second instance built without saved state must report the same modes, so they have to
		// outlive the first activity object.
		Audio62959 restarted = Robolectric.buildActivity(Audio62959.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledRemoteAndStreamFillsDialog() {
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Morning Light", text(dialog, R.id.title_text));
		assertEquals("Garden Ensemble", text(dialog, R.id.artist_text));
		assertEquals("First Hours", text(dialog, R.id.album_text));
		assertEquals("2014", text(dialog, R.id.year_text));
		assertEquals("An early morning piece", text(dialog, R.id.description_text));
		// Once the dialog is filled, the activity holds neither a pending item nor a load task.
		assertNull(activity.pendingTrackItem);
		assertNull(activity.trackLoadTask);

		// The remote file's tags come from the media server's copy (FileTask).
		dialog = trackInfo(2);
		assertEquals("Remote Track One", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		assertEquals("2016", text(dialog, R.id.year_text));

		// The live stream's status page (StreamTask): online, nobody listening, its song after the title.
		dialog = trackInfo(3);
		String newline = System.getProperty("line.separator");
		// The title is the stream name, a blank line, then the song on air. Either remote track is
		// accepted because the test does not fix which one is playing.
		assertTrue(text(dialog, R.id.title_text).matches("Live Stream" + newline + newline + "Remote Track (One|Two)"));
		// Five lines in fixed order, joined with the platform separator: status, current listeners
		// formatted with 0 and 0, peak 0, maximum 32 and bitrate 128.
		assertEquals(String.join(newline, activity.getString(R.string.metadata_status_online),
				activity.getString(R.string.metadata_current_listeners, 0, 0),
				activity.getString(R.string.metadata_peak_listeners, 0),
				activity.getString(R.string.metadata_max_listeners, 32),
				activity.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
		assertEquals("Live on the media server", text(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoRestoredWhileListLoadsShowsItsItem() {
		// Rotated with the progress dialog open while the manager loads: no playlist names the folder yet.
		activity.getSharedPreferences("com.garvario.samiyusuf2016.Audio62959.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		AudioItem item = (AudioItem) activity.getListAdapter().getItem(0);
		// The restored activity gets a saved-state bundle built from row 0's item and must reopen
		// dialog 2, the track info dialog, with that item's title.
		Audio62959 restored = Robolectric.buildActivity(Audio62959.class).setup(Host.trackInfoProgressState(item)).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Morning Light", restored.trackInfoTitle);
		assertEquals(Integer.valueOf(2), shadowOf(restored).getLastShownDialogId());
	}

	@Test
	public void downloadedRemoteTrackPlaysFromCache() throws Exception {
		// Download without playing, through AudioCacheService and FileDownloader.
		activity.onContextItemSelected(item(12, 2));
		Host.runServices();
		assertTrue(activity.audioCacheService.isCached(REMOTE));
		File copy = new File(activity.audioCacheService.getPath(REMOTE));
		// An equal length to the served file shows the whole file was copied.
		assertEquals(new File("stubs/media/remote1.mp3").length(), copy.length());

		shadowOf(activity.getListView()).performItemClick(2);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		// isStreaming false shows that the tap played the cached copy rather than the URL.
		assertFalse(activity.audioService.isStreaming());
	}

	@Test
	public void ringtoneShareAndAbout() {
		// Row 3 is the live stream, so the ringtone action is refused with a toast naming the
		// ringtone, and no service is started.
		activity.onContextItemSelected(item(1, 3));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		activity.onContextItemSelected(item(1, 0));
		// getNextStartedService takes the intent off the queue; the request for row 0 is the first
		// one queued after the refusal.
		Intent ringtone = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());

		activity.onContextItemSelected(item(4, 2));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For a remote row the shared text is the title, a space and the URL.
		assertEquals(activity.getString(R.string.listening_to, "Remote Track One " + REMOTE),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
	}

	// The track info dialog of a row. Robolectric's showDialog prepares a dialog only when it creates
	// it (Android prepares it on every show), so the one shown before is removed first.
	private Dialog trackInfo(int row) {
		activity.removeDialog(2);
		activity.onContextItemSelected(item(6, row));
		// Idling the main looper is enough here because the background work already ran inline
		// during onContextItemSelected.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getDialogById(2);
	}

	private RoboMenuItem item(int group, int row) {
		// The row goes in as the item id and the action as the group id.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private static String text(Dialog dialog, int id) {
		// If the id is absent, getText throws NullPointerException rather than failing an
		// assertion.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
