package com.garvario.samiyusuf2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Host driver: does the device's part that Robolectric leaves out, and no more. Robolectric records
 * startService/bindService but creates no service; this runs the queued started services (a fresh
 * IntentService per intent, one live instance of every other service), hands each bound service's
 * own binder to bindService, and stands in for the audio decoder by giving every MediaPlayer data
 * source its media info.
 */
final class Host {
	/** Duration the stand-in decoder reports for every data source. */
	static final int DURATION = 60000;

	private static final Map<Class<?>, Service> live = new HashMap<>();
	private static int startId;

	private Host() {}

	/** Call before the first activity is built: creates the bindable services and their binders. */
	static void install() throws Exception {
		live.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		Application app = RuntimeEnvironment.getApplication();
		ServiceInfo[] services = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
			Class<?> cls = Class.forName(info.name);
			if (IntentService.class.isAssignableFrom(cls))
				continue;
			ComponentName name = new ComponentName(app, cls);
			IBinder binder = service(cls).onBind(new Intent().setComponent(name));
			if (binder != null)
				shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		}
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
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran++) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls))
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
			else
				service(cls).onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ran;
	}
}
