package com.garvario.samiyusuf2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Host driver: does the device's part that Robolectric leaves out, and no more. Robolectric records
 * startService/bindService but creates no service; this runs the queued started services (a fresh
 * IntentService per intent, one live instance of every other service), hands each bound service's
 * own binder to bindService (Robolectric's queue also holds bind intents: those, without an action,
 * only bind), and stands in for the audio decoder by giving every MediaPlayer data
 * source its media info and every file descriptor its tags (Id3Tags); its external storage is mounted.
 */
final class Host {
	/** Duration the stand-in decoder reports for every data source. */
	static final int DURATION = 60000;

	private static final Map<Class<?>, Service> live = new HashMap<>();
	private static int startId;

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
			// Robolectric also queues bind intents here; this app starts services only with an action.
			if (intent.getAction() == null)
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
}
