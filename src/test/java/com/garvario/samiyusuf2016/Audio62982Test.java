package com.garvario.samiyusuf2016;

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

@RunWith(RobolectricTestRunner.class)
public class Audio62982Test {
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
		assertEquals(5, adapter.getCount());
		assertEquals("Remote Track Two", ((AudioItem) adapter.getItem(4)).getTitle());
		assertTrue(new File(activity.getFilesDir(), "Audio62982_playlist.json").exists());
		assertNotNull(activity.audioCacheService);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.runServices();
		assertEquals(2, Host.broadcasts("PLAYLIST_EXPANDED"));
		assertEquals(5, activity.getListAdapter().getCount());

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("Northern Lights", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		controller.pause().stop();
		assertFalse(activity.serviceConnected);
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		Audio62982 restarted = Robolectric.buildActivity(Audio62982.class).setup().get();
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
		assertEquals("Autumn Lanterns", text(dialog, R.id.title_text));
		assertEquals("Cedar Hall Quintet", text(dialog, R.id.artist_text));
		assertEquals("Lantern Season", text(dialog, R.id.album_text));
		assertEquals("Chamber piece", text(dialog, R.id.description_text));
		assertNull(activity.pendingTrackInfoItem);
	}

	@Test
	public void ringtoneShareAndAbout() {
		activity.onContextItemSelected(item(1, 2));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

		activity.onContextItemSelected(item(1, 0));
		Intent ringtone = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());

		activity.onContextItemSelected(item(4, 0));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Autumn Lanterns (Chamber piece)"),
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
