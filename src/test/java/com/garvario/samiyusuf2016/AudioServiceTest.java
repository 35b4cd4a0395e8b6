/*
 * Tests AudioService under Robolectric's ShadowMediaPlayer with the main looper's clock driven by
 * hand. Each test builds a playlist of remote URLs, with an asset as well in one case, and hands
 * it to a fresh service. It then sends play, pause, stop, next and previous intents through
 * onStartCommand, idles to run callbacks and advance playback, and reads the service state and the
 * broadcasts it sent. An AudioCacheService instance is bound for the service, so the cache entries
 * a test sets decide whether a cached copy is played.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Every track lasts 5000 ms, so idling DURATION + 100 runs a track to its end and 100 ms into
	 * the next one.
	 */
	private static final int DURATION = 5000;
	/**
	 * Extras and broadcast actions are these prefixes followed by a name.
	 */
	private static final String EXTRA = "com.garvario.samiyusuf2016.extra.";
	private static final String BROADCAST = "com.garvario.samiyusuf2016.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every data source the media player is given, in order, so a test can check which one was
	 * used last.
	 */
	private final List<DataSource> sources = new ArrayList<>();
	private AudioCacheService cache;

	@Before
	public void setUp() {
		// The stand-in decoder: every data source is a DURATION ms track, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			// MediaInfo takes a duration and a preparation delay; a delay of 0 makes every track
			// prepare at once.
			return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
		});
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Any bindService to AudioCacheService gets this instance's binder, so setPath and
		// setCached here affect playback.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	private static String url(int n) {
		return "http://localhost/track" + n + ".mp3";
	}

	private Playlist remotePlaylist(int size, PlaylistMode mode) {
		// Descriptions are left null; every track is of type remote and track i has URL url(i) and
		// title Track i.
		String[] files = new String[size], titles = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = url(i);
			titles[i] = "Track " + i;
			types[i] = "remote";
		}
		return new PlaylistBuilder(app).setId("Audio62959/playlist_test").setPlaylistMode(mode)
				.addTracks(files, titles, new String[size], types).build();
	}

	private AudioService service(Playlist playlist) {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Runs the work onCreate posted before the playlist is set.
		idle(0);
		service.setPlaylist(playlist);
		service.notifyPlaylistChanged();
		return service;
	}

	private static void send(AudioService service, String action, int index) {
		// The index is read only by actions that use it; pause, stop, next and previous are sent
		// with 0.
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 0), 0, 1);
		// Idling for 0 ms runs callbacks that are already due without moving the clock, so
		// playback position does not change.
		idle(0);
	}

	private static void idle(long millis) {
		// Advancing the paused looper's clock also advances the shadow player's position while it
		// plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> sent(String broadcast, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + broadcast).equals(intent.getAction())) {
				// String.valueOf turns enum states and numbers into the text that the lists
				// compare.
				values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
			}
		}
		return values;
	}

	@Test
	public void playsPausesResumesSeeksAndStops() {
		Playlist playlist = remotePlaylist(3, PlaylistMode.SEQUENTIAL);
		AudioService service = service(playlist);

		send(service, service.getPlayAction(), 1);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
		// Each state is broadcast once, in order.
		assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("Track 1"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(url(1), service.getCurrentItem().getUri());
		assertEquals(DURATION, service.getDuration());
		// A remote URL with no cached copy is streamed.
		assertTrue(service.isStreaming());

		idle(1000);
		send(service, service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		// 1000 ms played before the pause, then a further 1000 ms while paused does not move the
		// position.
		assertEquals(1000, service.getCurrentPosition());
		idle(1000);
		assertEquals(1000, service.getCurrentPosition());

		// Play on the paused track resumes it where it was.
		send(service, service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		// Play sent for the track that is paused resumes it rather than restarting, so the
		// position stays at 1000.
		assertEquals(1000, service.getCurrentPosition());

		service.seekTo(2500);
		idle(0);
		assertEquals(2500, service.getCurrentPosition());
		// The seek is broadcast with its target position.
		assertEquals(Arrays.asList("2500"), sent("POSITION_CHANGED", "SEEK_POSITION"));

		send(service, service.getStopAction(), 0);
		assertTrue(service.isIdle());
		// A stopped service reports -1 as its position.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
	}

	@Test
	public void playsAssetsByDescriptorRemoteFilesByUrlAndCachedCopiesAsFiles() throws IOException {
		// The first file in the assets folder Audio62959 is played through a descriptor, so it
		// does not count as streaming.
		String asset = app.getAssets().list("Audio62959")[0];
		Playlist playlist = new PlaylistBuilder(app).setId("Audio62959/playlist_test")
				.addTracks(new String[] { asset, url(1), url(2) }, new String[] { "A", "B", "C" }, new String[3],
						new String[] { "asset", "remote", "remote" }).build();
		File copy = File.createTempFile("copy", ".mp3", app.getCacheDir());
		// The copy's path is recorded, but it is not yet marked cached.
		cache.setPath(url(2), copy.getPath());
		AudioService service = service(playlist);

		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());

		send(service, service.getPlayAction(), 1);
		assertEquals(DataSource.toDataSource(url(1)), sources.get(sources.size() - 1));
		assertTrue(service.isStreaming());

		// A copy whose download has not finished is not played.
		send(service, service.getPlayAction(), 2);
		assertEquals(DataSource.toDataSource(url(2)), sources.get(sources.size() - 1));
		// Only once the entry is marked cached does a replay of row 2 use the copy's path.
		cache.setCached(url(2), true);
		send(service, service.getPlayAction(), 2);
		assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(sources.size() - 1));
		assertFalse(service.isStreaming());
		assertTrue(service.isPlaying());
	}

	@Test
	public void advancesAtTrackEndByRepeatMode() {
		// {repeat mode, track started (-1: none, so the first), track after its end (-1: stopped)}
		Object[][] cases = {
				{ RepeatMode.OFF, -1, 1 }, { RepeatMode.OFF, 1, -1 },
				{ RepeatMode.ONE_TRACK, 1, 1 }, { RepeatMode.ALL_TRACKS, 1, 0 } };
		// Each case gets a new playlist and service, so no state carries over between cases.
		for (Object[] c : cases) {
			Playlist playlist = remotePlaylist(2, PlaylistMode.SEQUENTIAL);
			AudioService service = service(playlist);
			service.setRepeatMode((RepeatMode)c[0]);
			send(service, service.getPlayAction(), (Integer)c[1]);
			// Example: ALL_TRACKS starting at index 1 ends at 5000 ms, wraps to index 0, and is
			// 100 ms into it at 5100 ms.
			idle(DURATION + 100);

			int next = (Integer)c[2];
			// With OFF, starting at index 1, the last of two tracks, the playlist ends at -1 and
			// the service at Stopped.
			assertEquals(c[0].toString(), next, playlist.getCurrentIndex());
			assertEquals(c[0].toString(), next == -1 ? PlayerState.Stopped : PlayerState.Playing, service.getPlayerState());
			if (next != -1) {
				assertEquals(url(next), service.getCurrentItem().getUri());
				assertEquals(100, service.getCurrentPosition());
			}
		}
	}

	@Test
	public void nextAndTrackEndFollowShuffledOrder() {
		// A loaded list gets the kept mode as the screens' receivers give it.
		Playlist playlist = remotePlaylist(5, PlaylistMode.SEQUENTIAL);
		// Set after the build, so the playlist's order array holds the shuffled sequence of
		// indices.
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		AudioService service = service(playlist);

		// Play starts at order[0], next moves to order[1], the end of that track moves to
		// order[2], and previous returns to order[1].
		send(service, service.getPlayAction(), playlist.order[0]);
		send(service, service.getNextAction(), 0);
		assertEquals(url(playlist.order[1]), service.getCurrentItem().getUri());
		idle(DURATION + 100);
		assertEquals(url(playlist.order[2]), service.getCurrentItem().getUri());
		send(service, service.getPreviousAction(), 0);
		assertEquals(url(playlist.order[1]), service.getCurrentItem().getUri());
		assertTrue(service.isPlaying());
	}

	@Test
	public void failingDataSourceStopsAndBroadcastsError() {
		Playlist playlist = remotePlaylist(2, PlaylistMode.SEQUENTIAL);
		// setDataSource for url(1) throws, so the service never reaches Playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("unreachable"));
		AudioService service = service(playlist);

		send(service, service.getPlayAction(), 1);
		// The failure leaves the service idle, with Preparing and then Stopped broadcast and the
		// error message naming the track.
		assertTrue(service.isIdle());
		assertEquals(Arrays.asList("Preparing", "Stopped"), sent("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("Unable to play Track 1"), sent("ERROR", "ERROR_MESSAGE"));
		// The error comes after the Stopped state, so the screens' title keeps it.
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		assertEquals(BROADCAST + "ERROR", all.get(all.size() - 1).getAction());
	}
}
