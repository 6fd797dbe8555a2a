package com.Soldeno.LaguLetto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's host under Robolectric, shared by the tests and the start command. It does what the
 * device does for the app: each started intent goes to one real instance of its service, a bind
 * is answered with that instance's binder, and MediaPlayer gets media info for every source.
 */
public final class AppHost {

	/** The length that every playable source reports, in milliseconds. */
	public static final int TRACK_DURATION = 60000;

	private static final Map<Class<?>, Service> services = new HashMap<>();

	/** The intents the app binds with; Robolectric records a bind as a start too. */
	private static final List<Intent> bindIntents = new ArrayList<>();

	private AppHost() {
	}

	/** Sets the host up for a new test: no service running, bindings and media info in place. */
	public static void start() {
		services.clear();
		bindIntents.clear();
		// A new process: the broadcast manager of the last test must not keep its receivers.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// The device's shared storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
		bindable(AudioService.class, "com.Soldeno.LaguLetto.audio.action.START", true);
		bindable(AudioCacheService.class, null, false);
		bindable(AudioCacheService.class, "com.Soldeno.LaguLetto.AudioCache.action.START", false);
	}

	/** The running instance of a service class, created as the system would on first use. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	/** Runs the main looper and hands every started intent to its service, until both are quiet. */
	public static void idle() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		int startId = 0;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = app.getNextStartedService();
			if (intent == null) {
				return;
			}
			if (bindIntents.stream().anyMatch(intent::filterEquals)) {
				continue;
			}
			try {
				Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Idles until the condition holds (background threads may be working); false on time-out. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	private static void bindable(Class<? extends Service> serviceClass, String action, boolean byDefault) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, null, app, serviceClass);
		bindIntents.add(intent);
		IBinder binder = service(serviceClass).onBind(intent);
		ComponentName name = new ComponentName(app, serviceClass);
		if (byDefault) {
			shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		} else {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		}
	}
}
