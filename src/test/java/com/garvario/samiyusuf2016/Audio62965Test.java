/*
 * Runs the Audio62965 player screen under Robolectric against a local media server and checks
 * listing, tap-to-play, seeking, the second cache binding, cache marks set by a background task
 * after the services reconnect, saved shuffle and repeat modes, the track info dialog for bundled,
 * remote and stream rows, playback of a downloaded copy, and the ringtone, share and about
 * actions. Background tasks here run on real threads. Because of that, trackInfo blocks on the
 * activity's task before idling the main looper, and the reconnect test polls with a deadline.
 * launch and stopServer bracket every test with Host.serveMedia and Host.stopMedia.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.SeekBar;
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
public class Audio62965Test {
	/**
	 * URL of row 2's remote file, used as the cache key and in the share text.
	 */
	private static final String REMOTE = Host.MEDIA + "remote2.mp3";

	private ActivityController<Audio62965> controller;
	private Audio62965 activity;

	@Before
	public void launch() throws Exception {
		Host.serveMedia();
		Host.install();
		controller = Robolectric.buildActivity(Audio62965.class).setup();
		activity = controller.get();
		Host.runServices();
	}

	@After
	public void stopServer() {
		Host.stopMedia();
	}

	@Test
	public void listsTracksPlaysTappedOneSeeksAndBindsCacheBesideService() throws Exception {
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(4, adapter.getCount());
		assertEquals("Winter Hymn", ((AudioItem) adapter.getItem(1)).getTitle());
		assertNotNull(activity.audioCacheService);
		// hasAudioCache turns true once the cache service is bound, alongside the player service.
		assertTrue(activity.hasAudioCache);

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Winter Hymn", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called as a user drag (fromUser true) to 5000 ms. After the idle, the
		// service position is 5000 and the current-time view shows 5 s as "0:05".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, activity.audioService.getCurrentPosition());
		assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

		controller.pause().stop();
		// Stopping clears hasAudioCache and unbinds both connections, which gives the two unbound
		// connections expected.
		assertFalse(activity.hasAudioCache);
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void reconnectingRunsCacheTaskThatMarksThePlayingTrack() throws Exception {
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		// A full pause-to-resume cycle rebinds both services, so the connect-time cache work runs
		// again.
		controller.pause().stop().restart().start().resume();
		Host.runServices();

		// The player connection starts CacheSyncTask last; it runs off the main thread.
		long deadline = System.currentTimeMillis() + 5000;
		while (activity.audioCacheService.getStatus("winter_hymn.mp3") != CacheState.PLAYING
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheState.PLAYING, activity.audioCacheService.getStatus("winter_hymn.mp3"));
		// Only the playing track is marked; the bundled row 0 file stays NONE.
		assertEquals(CacheState.NONE, activity.audioCacheService.getStatus("harvest_moon.mp3"));
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.audioService.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		// A fresh instance without saved state must read back the modes the first one set.
		Audio62965 restarted = Robolectric.buildActivity(Audio62965.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getShuffleMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledRemoteAndStreamFillsDialog() throws Exception {
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Harvest Moon", text(dialog, R.id.title_text));
		assertEquals("Meadow Bells Ensemble", text(dialog, R.id.artist_text));
		assertEquals("Fields of Gold", text(dialog, R.id.album_text));
		assertEquals("2012", text(dialog, R.id.year_text));
		assertEquals("Autumn evening song", text(dialog, R.id.description_text));
		// Once the bundled row's dialog is filled, no track info item or task is left on the
		// activity.
		assertNull(activity.trackInfoItem);
		assertNull(activity.trackInfoTask);

		// The remote file's tags, read from its URL.
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog = trackInfo(2);
		assertTrue(dialog.isShowing());
		assertEquals("Remote Track Two", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		assertEquals("2015", text(dialog, R.id.year_text));

		// The live stream's status page: its song under the title, then status, listeners ... bitrate.
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog = trackInfo(3);
		String newline = System.getProperty("line.separator");
		assertTrue(text(dialog, R.id.title_text).startsWith("Live Stream" + newline + newline + "Remote Track "));
		// Lines are split on the platform separator; index 2, the peak listeners line, is not
		// checked here.
		String[] status = text(dialog, R.id.shoutcast_text).split(newline);
		assertEquals(activity.getString(R.string.metadata_status_online), status[0]);
		assertEquals(activity.getString(R.string.metadata_current_listeners, 0, 0), status[1]);
		assertEquals(activity.getString(R.string.metadata_max_listeners, 32), status[3]);
		assertEquals(activity.getString(R.string.metadata_bitrate, 128), status[4]);
		assertEquals("Live radio", text(dialog, R.id.description_text));
	}

	@Test
	public void downloadedRemoteTrackPlaysFromCache() throws Exception {
		// Group 12 on row 2 downloads without playing; the cache status must end as DOWNLOADED.
		activity.onContextItemSelected(item(12, 2));
		Host.runServices();
		assertEquals(CacheState.DOWNLOADED, activity.audioCacheService.getStatus(REMOTE));
		File copy = new File(activity.audioCacheService.getPath(REMOTE));
		// A byte-for-byte comparison with the served file, not just its length.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote2.mp3")), Files.readAllBytes(copy.toPath()));

		shadowOf(activity.getListView()).performItemClick(2);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		// The now-playing text is the remote track's tag title, so the cached copy was read for
		// playback.
		assertEquals("Remote Track Two", activity.audioService.getNowPlayingText());
		assertFalse(activity.audioService.isStreaming());
	}

	@Test
	public void trackInfoRestoredWhileListLoadsShowsItsItem() {
		// Rotated with the progress dialog open while the manager loads: no playlist names the folder yet.
		activity.getSharedPreferences("com.garvario.samiyusuf2016.Audio62965.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		AudioItem item = (AudioItem) activity.getListAdapter().getItem(0);
		// The bundle from Host.trackInfoProgressState carries row 0's item; the restored activity
		// must show dialog 2 with that item's title.
		Audio62965 restored = Robolectric.buildActivity(Audio62965.class).setup(Host.trackInfoProgressState(item)).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Harvest Moon", restored.trackInfoTitle);
		assertEquals(Integer.valueOf(2), shadowOf(restored).getLastShownDialogId());
	}

	@Test
	public void ringtoneShareAndAbout() {
		// Row 3 is the live stream: the ringtone action only shows a toast and queues no service.
		activity.onContextItemSelected(item(1, 3));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		activity.onContextItemSelected(item(1, 0));
		Intent ringtone = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());

		activity.onContextItemSelected(item(4, 2));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text for the remote row is its title, a space and REMOTE.
		assertEquals(activity.getString(R.string.listening_to, "Remote Track Two " + REMOTE),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// The about menu shows dialog id 0.
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
	}

	/** Long-press "Track info" on a row; waits for its lookup and returns the info dialog. */
	private Dialog trackInfo(int row) throws Exception {
		// Group 6 is the action this helper uses for track info, with the row as item id.
		activity.onContextItemSelected(item(6, row));
		((AsyncTask<?, ?, ?>) activity.trackInfoTask).get();
		// get has already waited for the background work; the idle then delivers the task's result
		// to the main thread, which shows the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		// A device prepares the dialog on every showDialog; Robolectric only when it creates it.
		Dialog dialog = shadowOf(activity).getDialogById(2);
		// The dialog is never removed here, so the same object is reused across rows and is
		// prepared by hand for the current row.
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
		// An absent view throws NullPointerException rather than failing an assertion.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
