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
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio62966Test {
	private final AtomicInteger fetches = new AtomicInteger();
	private HttpServer server;
	private ActivityController<Audio62966> controller;
	private Audio62966 activity;

	@Before
	public void launch() throws Exception {
		// The screen's track data names the stand-in media server's remote playlist (localhost:8765);
		// other screens' tests serve it too, so the port is waited for.
		byte[] m3u = Files.readAllBytes(Paths.get("stubs/media/playlist.m3u"));
		for (int tries = 1; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			} catch (BindException busy) {
				if (tries == 300)
					throw busy;
				Thread.sleep(100);
			}
		}
		server.createContext("/playlist.m3u", exchange -> {
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, m3u.length);
			exchange.getResponseBody().write(m3u);
			exchange.close();
		});
		server.start();
		Host.install();
		Id3Tags.readTagsOnOpen();
		controller = Robolectric.buildActivity(Audio62966.class).setup();
		activity = controller.get();
		Host.runServices();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void expandsListPlaysTappedTrackAndBindsCacheBesideService() throws Exception {
		// LOAD finds no saved list, so it is expanded (the remote playlist gives two rows) and saved.
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(5, adapter.getCount());
		assertEquals("Remote Track Two", ((AudioItem) adapter.getItem(4)).getTitle());
		assertTrue(new File(activity.getFilesDir(), "Audio62966_playlist.json").exists());
		assertNotNull(activity.cacheService);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		Host.runServices();
		assertEquals(2, fetches.get());
		assertEquals(5, activity.getListAdapter().getCount());

		shadowOf(activity.getListView()).performItemClick(1);
		Host.runServices();
		assertEquals(PlayerState.Playing, activity.audioService.getPlayerState());
		assertEquals("River Song", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		controller.pause().stop();
		assertFalse(activity.pendingPlay);
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void shuffleAndRepeatChangeModeAndSurviveRestart() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		activity.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlaylistMode.SHUFFLE, activity.audioService.getPlaylistMode());
		assertEquals(RepeatMode.ONE_TRACK, activity.audioService.getRepeatMode());

		Audio62966 restarted = Robolectric.buildActivity(Audio62966.class).setup().get();
		assertEquals(PlaylistMode.SHUFFLE, restarted.getShuffleMode());
		assertEquals(RepeatMode.ONE_TRACK, restarted.getRepeatMode());
	}

	@Test
	public void trackInfoOfBundledFileFillsDialog() throws Exception {
		activity.onContextItemSelected(item(6, 0));
		((AsyncTask<?, ?, ?>) activity.trackInfoTask).get();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Desert Dawn", text(dialog, R.id.title_text));
		assertEquals("Amber Dunes Trio", text(dialog, R.id.artist_text));
		assertEquals("Sand and Sky", text(dialog, R.id.album_text));
		assertEquals("Morning instrumental", text(dialog, R.id.description_text));
		assertNull(activity.trackInfoItem);
	}

	@Test
	public void ringtoneShareAndAbout() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		assertEquals(activity.getString(R.string.listening_to, "Desert Dawn"), share.getStringExtra(Intent.EXTRA_TEXT));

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
