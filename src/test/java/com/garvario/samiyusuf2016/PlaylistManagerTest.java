/*
 * Tests that drive every per-folder PlaylistManager IntentService through its SAVE, LOAD, EXPAND
 * and CANCEL requests. Each request is an explicit intent whose action is built from the manager's
 * folder prefix, while all extras share one prefix; handle runs onHandleIntent directly by
 * reflection, so the work is done before the assertions. The playlist is static state of each
 * manager class, set and read through a reflected static method that has one of two names. Results
 * are checked through the last broadcasts and the STATUS string the manager stores in shared
 * preferences.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras use one prefix for every manager, unlike actions and broadcasts, which carry the
	 * manager's folder.
	 */
	private static final String EXTRA = "com.garvario.samiyusuf2016.PlaylistManager.extra.";
	/**
	 * Each simple name starts with a 10-character folder name such as "Audio62901", which prefix
	 * and the playlist ids rely on.
	 */
	private static final Class<?>[] MANAGERS = {Audio62901_PlaylistManager.class, Audio62959_PlaylistManager.class, Audio62965_PlaylistManager.class,
			Audio62966_PlaylistManager.class, Audio62968_PlaylistManager.class, Audio62976_PlaylistManager.class,
			Audio62978_PlaylistManager.class, Audio62982_PlaylistManager.class};

	private final Application app = RuntimeEnvironment.getApplication();

	private static String prefix(Class<?> manager) {
		// For Audio62966_PlaylistManager this gives
		// "com.garvario.samiyusuf2016.Audio62966.PlaylistManager.".
		return "com.garvario.samiyusuf2016." + manager.getSimpleName().substring(0, 10) + ".PlaylistManager.";
	}

	private Intent intent(Class<?> manager, String action) {
		return new Intent(prefix(manager) + "action." + action).setClass(app, manager);
	}

	// Runs one request on a new manager instance; returns the manager so a test can reuse it.
	@SuppressWarnings("unchecked")
	private IntentService handle(Class<?> manager, IntentService service, Intent intent) throws Exception {
		// Without an instance, a new one is built and created, which runs its onCreate.
		if (service == null) {
			service = Robolectric.buildIntentService((Class<? extends IntentService>) manager, intent).create().get();
		}
		// onHandleIntent is protected and declared on IntentService; invoking that method still
		// dispatches to the manager's override.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		return service;
	}

	private static void setPlaylist(Class<?> manager, Playlist playlist) throws Exception {
		Method m;
		try {
			// Managers expose the static setter under one of two names, so the second is tried
			// when the first is missing.
			m = manager.getDeclaredMethod("setPlaylist", Playlist.class);
		} catch (NoSuchMethodException e) {
			m = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		}
		m.setAccessible(true);
		m.invoke(null, playlist);
	}

	private static Playlist getPlaylist(Class<?> manager) throws Exception {
		Method m;
		try {
			m = manager.getDeclaredMethod("getPlaylist");
		} catch (NoSuchMethodException e) {
			m = manager.getDeclaredMethod("getCurrentPlaylist");
		}
		m.setAccessible(true);
		return (Playlist) m.invoke(null);
	}

	private String storedStatus(Class<?> manager) {
		// The preferences are named by the prefix without its trailing dot; 0 is private mode.
		return app.getSharedPreferences(prefix(manager).substring(0, prefix(manager).length() - 1), 0).getString("STATUS", null);
	}

	private Intent lastBroadcast(int fromEnd) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// fromEnd 0 is the last broadcast sent, 1 the one before it.
		return sent.get(sent.size() - 1 - fromEnd);
	}

	private void assertBroadcast(Class<?> manager, String name, String status, int fromEnd) {
		Intent sent = lastBroadcast(fromEnd);
		assertEquals(prefix(manager) + "broadcast." + name, sent.getAction());
		// A null status skips the check of the STATUS extra.
		if (status != null) {
			assertEquals(status, sent.getStringExtra(EXTRA + "STATUS"));
		}
	}

	private Playlist fixedPlaylist(String id) {
		return new PlaylistBuilder(app).setId(id).setTracks(app, R.array.Audio62978_track_files, R.array.Audio62978_track_titles,
				R.array.Audio62978_track_descriptions, R.array.Audio62978_track_types).build();
	}

	@Test
	public void everyManagerSavesLoadsAndExpandsThenSaves() throws Exception {
		for (Class<?> manager : MANAGERS) {
			// For example "Audio62901/playlist_test", so the id names the manager's own folder.
			String id = manager.getSimpleName().substring(0, 10) + "/playlist_test";
			Playlist saved = fixedPlaylist(id);
			setPlaylist(manager, saved);
			handle(manager, null, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
			assertBroadcast(manager, "PLAYLIST_SAVED", null, 0);

			// Clearing the playlist means LOAD can only pass by reading it back from saved.json.
			setPlaylist(manager, null);
			handle(manager, null, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
			assertBroadcast(manager, "PLAYLIST_LOADED", null, 0);
			assertEquals("FRESH", storedStatus(manager));
			assertTrue(saved.hasSameItems(getPlaylist(manager)));

			// An empty playlist with automatic expansion; EXPAND fills it from the Audio62978
			// arrays named in the extras.
			setPlaylist(manager, new PlaylistBuilder(app).setId(id).setExpandMode(ExpandMode.AUTOMATIC).build());
			handle(manager, null, intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio62978_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio62978_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio62978_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio62978_track_types)
					.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			// Expanding then saving is expected to send EXPANDED second to last and SAVED last.
			assertBroadcast(manager, "PLAYLIST_EXPANDED", null, 1);
			assertBroadcast(manager, "PLAYLIST_SAVED", null, 0);
			assertEquals("SAVED", storedStatus(manager));
			assertTrue(saved.hasSameItems(getPlaylist(manager)));
			// The delete succeeding proves the expanded playlist was written, and removes the file
			// before the next manager's turn.
			assertTrue(new File(app.getFilesDir(), "expanded.json").delete());
		}
	}

	@Test
	public void loadReportsNotFoundStaleAndBadFiles() throws Exception {
		Class<?> manager = Audio62966_PlaylistManager.class;
		handle(manager, null, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "NOT_FOUND", 0);

		new PlaylistStore(fixedPlaylist("Audio62966/p")).save(app, "old.json");
		File file = new File(app.getFilesDir(), "old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// The saved time is moved back two days (2 × 86,400,000 ms) so a load with the default age
		// limit reports STALE.
		json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		handle(manager, null, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
		assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "STALE", 0);
		// With MAX_AGE_MILLISECS 0 the same file is expected to load, so 0 lifts the age limit.
		handle(manager, null, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertBroadcast(manager, "PLAYLIST_LOADED", null, 0);

		// A file that is not JSON is reported as ERROR_LOADING, not NOT_FOUND.
		Files.write(file.toPath(), "{not json".getBytes("UTF-8"));
		handle(manager, null, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
		assertBroadcast(manager, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void expandAfterCancelIsReportedOnceAsCancelled() throws Exception {
		for (Class<?> manager : MANAGERS) {
			// CANCEL is sent through onStartCommand, and EXPAND is then handled on this same
			// instance.
			IntentService service = Robolectric.buildIntentService((Class<? extends IntentService>) manager).create().get();
			service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
			setPlaylist(manager, new PlaylistBuilder(app).setId(manager.getSimpleName().substring(0, 10) + "/p").build());
			// The count of ERROR broadcasts before the request must grow by exactly one, so a
			// cancelled expansion is not reported twice.
			long errors = Host.broadcasts(prefix(manager) + "broadcast.ERROR");
			handle(manager, service, intent(manager, "EXPAND"));
			assertEquals(errors + 1, Host.broadcasts(prefix(manager) + "broadcast.ERROR"));
			assertBroadcast(manager, "ERROR", "CANCELLED_EXPANDING", 0);
			assertEquals("CANCELLED_EXPANDING", storedStatus(manager));
		}
	}

	@Test
	public void requestsWithoutPlaylistOrNameAndCancelledOnesReportErrors() throws Exception {
		Class<?> manager = Audio62982_PlaylistManager.class;
		setPlaylist(manager, null);
		// With no playlist set, EXPAND and SAVE report errors; LOAD without a FILENAME extra
		// reports ERROR_LOADING.
		handle(manager, null, intent(manager, "EXPAND"));
		assertBroadcast(manager, "ERROR", "ERROR_EXPANDING", 0);
		handle(manager, null, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
		assertBroadcast(manager, "ERROR", "ERROR_SAVING", 0);
		handle(manager, null, intent(manager, "LOAD"));
		assertBroadcast(manager, "ERROR", "ERROR_LOADING", 0);

		IntentService service = Robolectric.buildIntentService(Audio62982_PlaylistManager.class).create().get();
		// After a cancel on this instance, loading a missing file is reported as CANCELLED_LOADING
		// rather than NOT_FOUND, and no playlist is set.
		service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
		handle(manager, service, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertBroadcast(manager, "ERROR", "CANCELLED_LOADING", 0);
		assertNull(getPlaylist(manager));
	}
}
