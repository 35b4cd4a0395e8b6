/*
 * Tests for building playlists from parallel arrays of files, titles, descriptions and track
 * types, and for showing one in PlaylistAdapter. A "playlist" entry is expanded from an M3U list
 * that a loopback HTTP server serves during each test; setUp starts the server and tearDown stops
 * it. The helper build names every track by its index, so each assertion can tell which array
 * entry an item came from. The last test checks moves between tracks under each repeat mode.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {
	/**
	 * The part before the slash is what the first test expects back as the playlist's folder.
	 */
	private static final String ID = "Audio62966/playlist_468862_499528_62966";

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, so no fixed port is bound and parallel runs do
		// not clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// One entry has an #EXTINF title and a relative path, then a blank line, then an
			// absolute URL without a title; base is read when a request arrives, after setUp has
			// set it.
			byte[] body = ("#EXTM3U\n#EXTINF:1,Remote One\nremote1.mp3\n\n" + base + "/remote2.mp3\n").getBytes("UTF-8");
			// The length given is the byte count of the UTF-8 body, so the client reads exactly
			// that many bytes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The port is known only once the server is bound, so base is built after start.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * For types "asset", "remote" this gives files "asset0", "remote1", titles "T0", "T1" and
	 * descriptions "D0", "D1".
	 */
	private static Playlist build(PlaylistBuilder builder, String... types) {
		String[] files = new String[types.length];
		String[] titles = new String[types.length];
		String[] descriptions = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = types[i] + i;
			titles[i] = "T" + i;
			descriptions[i] = "D" + i;
		}
		return builder.addTracks(files, titles, descriptions, types).build();
	}

	@Test
	public void fixedPlaylistKeepsTheArrayEntriesAndListsThem() {
		Playlist playlist = build(new PlaylistBuilder(ID, "Title"), "asset", "remote", "stream");
		assertEquals("Audio62966", playlist.getFolder());
		assertEquals(3, playlist.size());
		assertEquals("asset0", playlist.getItem(0).getUri());
		assertTrue(playlist.getItem(0).isAsset());
		// Item 1 came from the "remote" type and item 2 from "stream"; the description of item 2,
		// "D2", becomes its subtitle.
		assertTrue(playlist.getItem(1).isCacheable());
		assertTrue(playlist.getItem(2).getSourceType().isLiveStream());
		assertEquals("D2", playlist.getItem(2).getSubtitle());

		// The current row is expected in bold and the others not.
		playlist.setCurrentIndex(1);
		PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), playlist, R.layout.audio_list_row_audio62966);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		TextView current = (TextView) adapter.getView(1, null, parent).findViewById(R.id.playlist_row_title);
		TextView other = (TextView) adapter.getView(0, null, parent).findViewById(R.id.playlist_row_title);
		assertEquals("T1", current.getText().toString());
		assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
		// A row left with the default typeface may have none set, so null also counts as not bold.
		assertFalse(other.getTypeface() != null && other.getTypeface().isBold());
	}

	@Test
	public void expandingReplacesAPlaylistEntryByItsRemoteEntries() {
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio62966_track_types, R.array.Audio62966_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio62978_track_types, R.array.Audio62978_track_files));
		// Built with an empty list of items, so every item comes from addTracks.
		PlaylistBuilder builder = new PlaylistBuilder(ID, Collections.<AudioItem>emptyList());
		// The "playlist" entry is replaced by the two list entries, giving 3 items: its title
		// "unused" is dropped, while its description becomes both entries' subtitle.
		Playlist playlist = builder.addTracks(new String[] {"a.mp3", base + "/list.m3u"}, new String[] {"A", "unused"},
				new String[] {"Da", "From the list"}, new String[] {"asset", "playlist"}).build();
		assertEquals(3, playlist.size());
		// The relative "remote1.mp3" is resolved against the list's URL, and its #EXTINF title is
		// kept; the untitled entry is titled by its file name.
		assertEquals(base + "/remote1.mp3", playlist.getItem(1).getUri());
		assertEquals("Remote One", playlist.getItem(1).getTitle());
		assertEquals("remote2.mp3", playlist.getItem(2).getTitle());
		assertEquals("From the list", playlist.getItem(2).getSubtitle());
		assertTrue(playlist.getItem(2).isCacheable());
		// After build returns, the builder is neither still running nor cancelled.
		assertFalse(builder.isRunning() || builder.isCancelled());
	}

	@Test
	public void failedOrCancelledExpansionBuildsNothing() {
		// The server has no context for missing.m3u, so the fetch fails and build is expected to
		// return null.
		assertNull(new PlaylistBuilder(ID, "T").addTracks(new String[] {base + "/missing.m3u"}, new String[] {"x"},
				new String[] {"x"}, new String[] {"playlist"}).build());
		PlaylistBuilder cancelled = new PlaylistBuilder(ID, "T");
		// Cancelling before build also makes build return null, and the builder stays cancelled.
		cancelled.cancel();
		assertNull(build(cancelled, "asset"));
		assertTrue(cancelled.isCancelled());
	}

	// Track ends and shuffle are AudioServiceTest's; these are the moves it does not make.
	@Test
	public void previousAndManualNextFollowRepeatModes() {
		Playlist playlist = build(new PlaylistBuilder(ID, "T"), "asset", "asset", "asset");
		// With the default repeat mode a manual next ends on index 0, and previous does not go
		// below 0.
		playlist.moveToNext(AdvanceMode.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.moveToPrevious();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With all tracks repeating, previous from the first track wraps to the last, index 2.
		playlist.moveToPrevious();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// With one track repeating, a manual next from index 2 is expected to give -1, not a wrap
		// to 0.
		playlist.moveToNext(AdvanceMode.MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());
	}
}
