/*
 * Tests AudioCacheService on its own against a local HTTP server that serves an audio file at one
 * path and an HTML page at another. Downloads run as IntentServices that the cache service starts;
 * runStarted drains those starts and runs each handler synchronously, then idles the main looper
 * so their broadcasts reach the service. The tests cover a download followed by a delete, failing
 * downloads, and the cache map being saved on destroy and loaded back by a new instance.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Body served at /track.mp3, compared byte for byte with the downloaded file.
	 */
	private static final byte[] TRACK = "ID3 remote track bytes".getBytes();

	private HttpServer server;
	private String base;
	private Application app;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", ex -> respond(ex, "audio/mpeg", TRACK));
		server.createContext("/page", ex -> respond(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// Created without starting or binding; each test drives the service through onStartCommand
		// or its public methods.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static void respond(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		// A fixed Content-Length equal to body.length means exactly that many bytes must be
		// written before the exchange is closed.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Runs the IntentServices the cache service started and delivers their broadcasts. */
	@SuppressWarnings("unchecked")
	private void runStarted() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Handling one intent may start further services, so the loop keeps going until nothing is
		// left in the queue.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> cls = Class.forName(i.getComponent().getClassName());
			// handleIntent runs onHandleIntent on this thread; the cast assumes every started
			// service is an IntentService.
			Robolectric.buildIntentService((Class<? extends IntentService>) cls, i).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadEndsDownloadedWithTheFileAndDeleteRemovesIt() throws Exception {
		String url = base + "/track.mp3";
		// The download action carries only the source URL.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
		runStarted();
		assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
		File file = new File(service.getPath(url));
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));

		// The delete work runs as an AsyncTask, so it is made to run inline before the file is
		// checked.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// After a delete, the entry goes back to READY and is no longer marked cached.
		assertEquals(CacheState.READY, service.getStatus(url));
	}

	@Test
	public void refusedMimeTypeAndFailingUrlEndInError() throws Exception {
		// /page answers with text/html, and /missing has no context, so the server answers 404;
		// both must end in ERROR with no file written.
		for (String url : new String[] {base + "/page", base + "/missing"}) {
			// download() accepts the request, returning true even though the download later fails.
			assertTrue(service.download(url, false, false));
			runStarted();
			assertEquals(url, CacheState.ERROR, service.getStatus(url));
			assertFalse(url, new File(service.getPath(url)).exists());
		}
	}

	@Test
	public void mapSurvivesSaveAndLoad() throws Exception {
		String url = base + "/track.mp3";
		// The map is loaded from the named file before entries are set, so the later save writes
		// to that same file.
		service.requestLoad("Audio62959_cache.dat");
		runStarted();
		service.setStatus(url, CacheState.DOWNLOADED);
		service.setCached(url, true);
		service.setPath(url, "/copy");
		// onDestroy starts the save work, which runStarted then runs.
		service.onDestroy();
		runStarted();

		// A new instance loading the same file must see the cached flag, the status and the path.
		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.requestLoad("Audio62959_cache.dat");
		runStarted();
		assertTrue(again.isCached(url));
		assertEquals(CacheState.DOWNLOADED, again.getStatus(url));
		assertEquals("/copy", again.getPath(url));
	}
}
