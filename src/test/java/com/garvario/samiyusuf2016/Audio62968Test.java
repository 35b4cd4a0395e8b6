/*
 * Runs the Audio62968 player screen under Robolectric against a local media server and checks
 * listing, tap-to-play, seeking, the cache binding, the cache task that marks the playing track
 * after a reconnect, replaying a remote track from its downloaded copy, saved modes, the track
 * info dialog and the ringtone, share and about actions. launch serves the media, builds the
 * activity through setup and runs Host's services; stopServer ends the serving after each test.
 * The trackInfo helper waits on the activity's background task and then prepares the same dialog
 * object again. For that reason one Dialog reference stays valid across rows.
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
public class Audio62968Test {
	private ActivityController<Audio62968> controller;
	private Audio62968 activity;

	@Before
	public void launch() throws Exception {
		Host.serveMedia();
		Host.install();
		controller = Robolectric.buildActivity(Audio62968.class).setup();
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
		assertEquals("Silver Rain", ((AudioItem) adapter.getItem(1)).getTitle());
		// cacheServiceBound is true once setup has bound the cache service next to the player
		// service.
		assertTrue(activity.cacheServiceBound);

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Silver Rain", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called as a user drag to 5000 ms. The service then reports position
		// 5000, and the current-time view shows 5 s as "0:05".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, activity.audioService.getCurrentPosition());
		assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

		controller.pause().stop();
		// After stop, the flag is false and both connections, player and cache, are unbound.
		assertFalse(activity.cacheServiceBound);
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void reconnectingRunsCacheTaskThatMarksThePlayingTrack() throws Exception {
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		// Host.runServices after the lifecycle calls lets the rebound services act before the
		// polling starts.
		controller.pause().stop().restart().resume();
		Host.runServices();

		// The audio service connection starts the cache task last; it runs off the main thread.
		long deadline = System.currentTimeMillis() + 5000;
		while (activity.cacheService.getStatus("silver_rain.mp3") != CacheState.PLAYING
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheState.PLAYING, activity.cacheService.getStatus("silver_rain.mp3"));
		// Only the playing track is marked; the bundled row 0 file stays NONE.
		assertEquals(CacheState.NONE, activity.cacheService.getStatus("cedar_valley.mp3"));
	}

	@Test
	public void downloadedRemoteTrackPlaysCachedCopy() throws Exception {
		String remote = Host.MEDIA + "remote1.mp3";
		shadowOf(activity.getListView()).performItemClick(2);
		Host.runServices();
		// Before any download, the first tap on the remote row streams from its URL.
		assertTrue(activity.audioService.isStreaming());

		// The download action hands the URL to the bound cache service, which runs FileDownloader.
		activity.onContextItemSelected(item(12, 2));
		Host.runServices();
		assertTrue(activity.cacheService.isCached(remote));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote1.mp3")),
				Files.readAllBytes(new File(activity.cacheService.getPath(remote)).toPath()));

		shadowOf(activity.getListView()).performItemClick(2);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		// The current item keeps the remote URL as its URI, while isStreaming false shows that the
		// cached copy is the one playing.
		assertEquals(remote, activity.audioService.getCurrentItem().getUri());
		assertFalse(activity.audioService.isStreaming());
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.audioService.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		// A fresh instance without saved state must read back both modes.
		Audio62968 restarted = Robolectric.buildActivity(Audio62968.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledRemoteAndStreamFillsDialog() throws Exception {
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Cedar Valley", text(dialog, R.id.title_text));
		assertEquals("Willow Strings", text(dialog, R.id.artist_text));
		assertEquals("Valley Songs", text(dialog, R.id.album_text));
		assertEquals("2014", text(dialog, R.id.year_text));
		// After the bundled row's dialog is filled, neither the item nor the task is left on the
		// activity.
		assertNull(activity.trackInfoItem);
		assertNull(activity.trackInfoTask);

		// A remote file: its tags as the stand-in server holds them (FileTask).
		trackInfo(2);
		assertEquals("Remote Track One", text(dialog, R.id.title_text));
		assertEquals("Stub Artist", text(dialog, R.id.artist_text));
		assertEquals("Stub Album", text(dialog, R.id.album_text));
		assertEquals("2016", text(dialog, R.id.year_text));

		// The live stream: the status page of its server (StreamTask), no listener connected.
		trackInfo(3);
		String newline = System.lineSeparator();
		// Either remote track may be on air; the parts are joined with System.lineSeparator.
		assertTrue(text(dialog, R.id.title_text).matches("Live Stream" + newline + newline + "Remote Track (One|Two)"));
		assertEquals(String.join(newline, activity.getString(R.string.metadata_status_online),
				activity.getString(R.string.metadata_current_listeners, 0, 0),
				activity.getString(R.string.metadata_peak_listeners, 0),
				activity.getString(R.string.metadata_max_listeners, 32),
				activity.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
		// For the stream the artist line is hidden (GONE).
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		// The stream lookup also clears the task reference when it is done.
		assertNull(activity.trackInfoTask);
	}

	@Test
	public void trackInfoRestoredWhileListLoadsShowsItsItem() {
		// Rotated with the progress dialog open while the manager loads: no playlist names the folder yet.
		activity.getSharedPreferences("com.garvario.samiyusuf2016.Audio62968.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		AudioItem item = (AudioItem) activity.getListAdapter().getItem(0);
		// The restored activity receives a bundle built from row 0's item and must show dialog 2
		// with its title.
		Audio62968 restored = Robolectric.buildActivity(Audio62968.class).setup(Host.trackInfoProgressState(item)).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cedar Valley", restored.trackInfoTitle);
		assertEquals(Integer.valueOf(2), shadowOf(restored).getLastShownDialogId());
	}

	@Test
	public void ringtoneShareAndAbout() {
		// Row 3 is the live stream, so the ringtone action is refused with a toast and starts no
		// service.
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
		// The expected share text spells out the remote row's title and its URL.
		assertEquals(activity.getString(R.string.listening_to, "Remote Track One http://localhost:8765/remote1.mp3"),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
	}

	/** Long-presses track info of a row; Android prepares the dialog on every show, Robolectric only when it creates it. */
	private Dialog trackInfo(int row) throws Exception {
		activity.onContextItemSelected(item(6, row));
		((AsyncTask<?, ?, ?>) activity.trackInfoTask).get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		// Dialog 2 is never removed here, so onPrepareDialog is called by hand to refill it for
		// this row.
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
