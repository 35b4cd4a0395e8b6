/*
 * Tests that SetRingtoneService makes a track the default sound of a ringtone type. run sends one
 * request and returns the last broadcast as the service's result; assertDefaultSound follows
 * RingtoneManager's default URI to a media store row that must carry the type's flag and the
 * track's bytes. The sources covered are a bundled asset, a missing asset, a file fetched from a
 * loopback HTTP server, and a file found at the cache path for its URL.
 */
package com.garvario.samiyusuf2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The item, its folder and the ringtone type go in as extras; onHandleIntent runs directly, so
	 * the result is broadcast before this returns.
	 */
	private Intent run(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_FOLDER", "Audio62959");
		intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent is protected, but the test shares the service's package, so it is called
		// without reflection.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * The stream is closed even when reading fails.
	 */
	private byte[] read(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	// The default sound of the type is a new media store entry, flagged as that kind of sound,
	// holding the track's bytes.
	private void assertDefaultSound(int type, String flag, byte[] bytes) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// Only the flag column for the type is queried, and 1 marks the row as that kind of sound.
		Cursor cursor = app.getContentResolver().query(uri, new String[] { flag }, null, null, null);
		try {
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getInt(0));
		} finally {
			cursor.close();
		}
		// The default sound must hold exactly the track's bytes.
		assertArrayEquals(bytes, read(app.getContentResolver().openInputStream(uri)));
	}

	@Test
	public void eachTypeSetsTheDefaultSoundFromABundledFile() throws Exception {
		AudioItem item = new AudioItem("morning_light.mp3", "Morning Light", "", SourceType.ASSET);
		// The expected bytes are read from the asset under the folder given as AUDIO_FOLDER,
		// joined with the item's file name.
		byte[] bytes = read(app.getAssets().open("Audio62959/morning_light.mp3"));
		// types and flags are parallel: each ringtone type is checked against its own media store
		// flag.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			Intent result = run(item, types[i]);
			assertEquals("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET", result.getAction());
			assertDefaultSound(types[i], flags[i], bytes);
		}
	}

	@Test
	public void aMissingFileEndsInError() {
		Intent result = run(new AudioItem("missing.mp3", "Missing", "", SourceType.ASSET), RingtoneManager.TYPE_ALARM);
		assertEquals("com.garvario.samiyusuf2016.SetRingtoneService.ERROR", result.getAction());
		// The error message must name the missing file, and no default alarm sound is set by this
		// test.
		assertTrue(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.mp3"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	// A remote file is fetched over HTTP, unless AudioCacheService holds a copy of it.
	@Test
	public void aRemoteFileIsFetchedOrTakenFromTheCache() throws Exception {
		// Different bytes for the server and the cached copy let the second check tell a cached
		// read from a fetch.
		byte[] remote = "remote track bytes".getBytes(), cached = "cached track bytes".getBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler writes the whole body and then closes the exchange, which ends the response.
		server.createContext("/remote1.mp3", ex -> {
			ex.sendResponseHeaders(200, remote.length);
			ex.getResponseBody().write(remote);
			ex.close();
		});
		server.start();
		try {
			AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/remote1.mp3", "Remote", "", SourceType.REMOTE);
			run(item, RingtoneManager.TYPE_NOTIFICATION);
			assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, remote);

			// The copy is written where AudioCacheMap names the cache file for this URL; the
			// server still serves other bytes, so the second run must take the copy.
			File copy = new File(new AudioCacheMap().getFileName(item.getUri()));
			copy.getParentFile().mkdirs();
			Files.write(copy.toPath(), cached);
			run(item, RingtoneManager.TYPE_NOTIFICATION);
			assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, cached);
		} finally {
			// The server is stopped even when an assertion fails, so no thread keeps the port
			// open.
			server.stop(0);
		}
	}
}
