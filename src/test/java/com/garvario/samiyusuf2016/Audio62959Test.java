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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio62959Test {
	private static final String REMOTE = "http://localhost:8765/remote1.mp3";

	private ActivityController<Audio62959> controller;
	private Audio62959 activity;

	@Before
	public void launch() throws Exception {
		// Background work of the screen's tasks runs at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Host.install();
		controller = Robolectric.buildActivity(Audio62959.class).setup();
		activity = controller.get();
		Host.runServices();
	}

	@Test
	public void listsTracksPlaysTappedOneAndRefreshesCacheOnConnect() throws Exception {
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(4, adapter.getCount());
		assertEquals("Quiet Harbour", ((AudioItem) adapter.getItem(1)).getTitle());
		assertNotNull(activity.audioCacheService);

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Quiet Harbour", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		// A remote track left PLAYING and marked cached without a file: the cache refresh task run
		// when the services connect again stops it and clears the mark, and marks the current track.
		activity.audioCacheService.setStatus(REMOTE, CacheState.PLAYING);
		activity.audioCacheService.setCached(REMOTE, true);
		controller.pause().stop();
		assertFalse(activity.cacheBound);
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

		controller.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.cacheBound);
		assertEquals(CacheState.STOPPED, activity.audioCacheService.getStatus(REMOTE));
		assertFalse(activity.audioCacheService.isCached(REMOTE));
		assertEquals(CacheState.PLAYING, activity.audioCacheService.getStatus("quiet_harbour.mp3"));
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		Audio62959 restarted = Robolectric.buildActivity(Audio62959.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledFileFillsDialog() {
		activity.onContextItemSelected(item(6, 0));
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Morning Light", text(dialog, R.id.title_text));
		assertEquals("Garden Ensemble", text(dialog, R.id.artist_text));
		assertEquals("First Hours", text(dialog, R.id.album_text));
		assertEquals("2014", text(dialog, R.id.year_text));
		assertEquals("An early morning piece", text(dialog, R.id.description_text));
		assertNull(activity.pendingTrackItem);
		assertNull(activity.trackLoadTask);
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
		assertEquals(activity.getString(R.string.listening_to, "Remote Track One " + REMOTE),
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
