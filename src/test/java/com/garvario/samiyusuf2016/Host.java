package com.garvario.samiyusuf2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.ProxySelector;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Host driver: does the device's part that Robolectric leaves out, and no more. Robolectric records
 * startService/bindService but creates no service; this runs the queued started services (a fresh
 * IntentService per intent, one live instance of every other service), hands each bound service's
 * own binder to bindService, stands in for the audio decoder by giving every MediaPlayer data source
 * its media info, reads every file descriptor's tags (Id3Tags) and mounts external storage.
 */
final class Host {
	/** Duration the stand-in decoder reports for every data source. */
	static final int DURATION = 60000;
	/** The stand-in media server as the track data names it. */
	static final String MEDIA = "http://localhost:8765/";

	private static final Map<Class<?>, Service> live = new HashMap<>();
	private static int startId;
	private static HttpServer media;
	private static final ProxySelector systemProxy = ProxySelector.getDefault();

	private Host() {}

	/**
	 * Call before the first activity is built: creates the two bound services and registers their
	 * binders. AudioCacheService comes first (AudioService binds it in onCreate) and is registered
	 * for the intents it is bound with; AudioService, bound with its start or play intents, is the
	 * default.
	 */
	static void install() {
		live.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		Id3Tags.readTagsOnOpen();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		IBinder cacheBinder = service(AudioCacheService.class).onBind(new Intent().setComponent(cache));
		for (String action : new String[] { null, AudioCacheService.ACTION_START_SERVICE })
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action).setComponent(cache), cache, cacheBinder);
		ComponentName audio = new ComponentName(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(audio,
				service(AudioService.class).onBind(new Intent().setComponent(audio)));
	}

	/** The one live instance of a (non-intent) service, created on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<?> cls) {
		return (T) live.computeIfAbsent(cls,
				c -> Robolectric.buildService((Class<? extends Service>) c).create().get());
	}

	/** Runs the started services until none is queued, with the main looper's work between them. */
	@SuppressWarnings("unchecked")
	static int runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int ran = 0;
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			// Robolectric also queues bind intents here; this app binds no IntentService and starts
			// its other services only with an action.
			if (intent.getAction() == null && !IntentService.class.isAssignableFrom(cls))
				continue;
			if (IntentService.class.isAssignableFrom(cls))
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
			else
				service(cls).onStartCommand(intent, 0, ++startId);
			ran++;
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ran;
	}

	/**
	 * Runs the stand-in media server (stubs/MediaServer) on a free 127.0.0.1 port as the HTTP proxy of
	 * the address the track data names, so tests bind no fixed port, and reads its files' tags for
	 * their URLs as the device would.
	 */
	static void serveMedia() throws Exception {
		Class<?> stub = Class.forName("MediaServer");
		stub.getMethod("main", String[].class).invoke(null, (Object) new String[] { "0" });
		java.lang.reflect.Field server = stub.getDeclaredField("server");
		server.setAccessible(true);
		media = (HttpServer) server.get(null);
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/media"), "*.mp3")) {
			for (Path file : files)
				Id3Tags.register(DataSource.toDataSource(MEDIA + file.getFileName()), Files.readAllBytes(file));
		}
		ProxySelector.setDefault(ProxySelector.of(media.getAddress()));
	}

	/** How many broadcasts with an action ending in the given text were sent. */
	static long broadcasts(String actionEnd) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> intent.getAction().endsWith(actionEnd)).count();
	}

	/**
	 * The state a screen saves when it is rotated with the track info progress dialog (id 3) open
	 * for item: the pending item, and the dialog as Activity saves its managed dialogs.
	 */
	static Bundle trackInfoProgressState(AudioItem item) {
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
		dialogs.putBundle("android:dialog_3", new Bundle());
		Bundle state = new Bundle();
		state.putBundle("android:savedDialogs", dialogs);
		state.putParcelable("GettingTrackInfo", item);
		return state;
	}

	static void stopMedia() {
		ProxySelector.setDefault(systemProxy);
		media.stop(0);
	}
}
