package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio62968Test {
	private ActivityController<Audio62968> controller;
	private Audio62968 activity;

	@Before
	public void launch() throws Exception {
		Host.install();
		controller = Robolectric.buildActivity(Audio62968.class).setup();
		activity = controller.get();
		Host.runServices();
	}

	@Test
	public void listsTracksPlaysTappedOneSeeksAndBindsCacheBesideService() throws Exception {
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(4, adapter.getCount());
		assertEquals("Silver Rain", ((AudioItem) adapter.getItem(1)).getTitle());
		assertTrue(activity.cacheAutoplay);

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Silver Rain", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, activity.audioService.getCurrentPosition());
		assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

		controller.pause().stop();
		assertFalse(activity.cacheAutoplay);
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void reconnectingRunsCacheTaskThatMarksThePlayingTrack() throws Exception {
		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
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
		assertEquals(CacheState.NONE, activity.cacheService.getStatus("cedar_valley.mp3"));
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.audioService.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		Audio62968 restarted = Robolectric.buildActivity(Audio62968.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledFileFillsDialog() throws Exception {
		activity.onContextItemSelected(item(6, 0));
		((AsyncTask<?, ?, ?>) activity.trackInfoTask).get();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Cedar Valley", text(dialog, R.id.title_text));
		assertEquals("Willow Strings", text(dialog, R.id.artist_text));
		assertEquals("Valley Songs", text(dialog, R.id.album_text));
		assertEquals("2014", text(dialog, R.id.year_text));
		assertNull(activity.trackInfoItem);
		assertNull(activity.trackInfoTask);
	}

	@Test
	public void ringtoneShareAndAbout() {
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
		assertEquals(activity.getString(R.string.listening_to, "Remote Track One http://localhost:8765/remote1.mp3"),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals(Integer.valueOf(0), shadowOf(activity).getLastShownDialogId());
	}

	private RoboMenuItem item(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
