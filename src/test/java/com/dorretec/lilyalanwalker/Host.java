/*
 * Stands in for the Android system in Robolectric tests, so that intents the app starts, binds and
 * broadcasts reach real service instances. The constructor clears statics left by earlier tests,
 * gives every media source a fixed length and answers both service binds. `service` keeps one
 * controller per service class. `start` and `finish` hand an intent to that instance and run an
 * IntentService's worker, destroying the service if it stopped itself. `settle` repeats this with
 * the main looper until no started intent is left, `until` polls a condition between settles, and
 * `record` collects local broadcasts.
 */
package com.dorretec.lilyalanwalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the part of Android that Robolectric leaves to its caller: it runs the services the app
 * starts (one instance each, destroyed when it stops itself), answers the app's binds with the
 * running services, lets every data source play for two seconds, and waits for background work.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, created by the first `service` call for it; only `finish`
	 * removes an entry, so the next start of that class builds a new instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Intents are compared as `FilterComparison`s, which ignore extras, so `settle` can tell the
	 * bind intents apart from real starts in Robolectric's started-service list.
	 */
	private final List<Intent.FilterComparison> binds = new ArrayList<Intent.FilterComparison>();
	/**
	 * One counter for all services, so each `onStartCommand` gets a fresh id, starting at 1.
	 */
	private int startId;

	Host() {
		// a fresh process: no statics left by an earlier test
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
		Audio514954_PlaylistManager.setCurrentPlaylist(null);
		Audio514980_PlaylistManager.setCurrentPlaylist(null);
		// Every data source reports a 2000 ms duration and no preparation delay, which is why a
		// screen shows a total of "0:02".
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		// Runs after the resets above, and `service` creates each service here, so both services
		// exist from the start and see the cleared statics.
		bind(AudioService.class, new Intent("com.dorretec.lilyalanwalker.audio.action.START", null, app, AudioService.class));
		bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	/**
	 * Builds the service and calls `create()` only on first use; later calls return the same
	 * instance until `finish` destroys it. The cast holds because the map is keyed by that class.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = running.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	// Robolectric lists a bind among the started services; Android starts nothing for it.
	private void bind(Class<? extends Service> serviceClass, Intent intent) {
		binds.add(new Intent.FilterComparison(intent));
		// Robolectric returns this `onBind` result whenever the app binds with an equal intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
				service(serviceClass).onBind(intent));
	}

	// Hands a started intent to its service, as Android does on the main thread; an
	// IntentService queues it for its worker.
	private Service start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Service service = service(serviceClass);
		service.onStartCommand(intent, 0, ++startId);
		return service;
	}

	// Waits for an IntentService's worker; one that stopped itself is destroyed.
	private void finish(Service service) {
		// Acts only while this object is still the running instance. If `settle` started the same
		// IntentService twice, it sits twice in its `started` list; the first `finish` may destroy
		// it, and the second then finds no entry and does nothing.
		if (service instanceof IntentService && running.get(service.getClass()) != null && running.get(service.getClass()).get() == service) {
			// Idling the IntentService's own looper runs every queued `onHandleIntent` before the
			// stop check below.
			Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(looper).idle();
			if (shadowOf(service).isStoppedBySelf()) {
				running.remove(service.getClass()).destroy();
			}
		}
	}

	// Runs one started intent, an IntentService's work included.
	void deliver(Intent intent) throws Exception {
		finish(start(intent));
	}

	// Delivers what the app started and broadcast until nothing is left: every start first,
	// then the workers' queues.
	void settle() throws Exception {
		// Runs pending main-thread posts first, because they may start services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Each outer round drains all current starts, then runs the workers, then idles the main
		// looper. Work done by a worker or a broadcast may start more services, which the next
		// round picks up.
		while ((intent = shadowOf(app).peekNextStartedService()) != null) {
			List<Service> started = new ArrayList<Service>();
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (!binds.contains(new Intent.FilterComparison(intent))) {
					started.add(start(intent));
				}
			}
			for (Service service : started) {
				finish(service);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Records the local broadcasts the filter lets through, by the last part of their action.
	List<String> record(IntentFilter filter) {
		// Receivers run on the main looper, so the returned list fills while the caller idles or
		// settles. "…PlaylistManager.broadcast.PLAYLIST_LOADED" is recorded as "PLAYLIST_LOADED".
		// An action with no dot is recorded whole.
		final List<String> names = new ArrayList<String>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				names.add(action.substring(action.lastIndexOf('.') + 1));
			}
		}, filter);
		return names;
	}

	// Settles until the condition holds, for work on other threads (AsyncTasks, downloads).
	void until(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds with 10 ms sleeps, so at least 5 s plus settle time, before the
		// AssertionError. The condition is checked after each settle.
		for (int i = 0; i < 500; i++) {
			settle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not reached");
	}
}
