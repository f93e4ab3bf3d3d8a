/*
 * Keeps Robolectric's services in a map keyed by class, with the id of each one's last start and
 * the time it was first seen stopped. runUntil is the pump: it feeds queued start intents to
 * services and advances the main looper 10 ms. It then destroys services that stopped themselves
 * at least 20 ms earlier and checks the test's condition, for up to 20 s. The binder is registered
 * in the constructor, so an AppHost must exist before anything binds to AudioCacheService.
 */
package com.caldedex.lagukeroncong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does what the device does for the app under Robolectric: it creates each service that the app
 * starts, hands it the start intents, hands the bound AudioCacheService's binder to the app, and
 * runs the main looper while the services work.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts starts per class from 1, as the platform numbers start ids.
	 */
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * When each service was first noticed stopped, in System.nanoTime units.
	 */
	private final Map<Class<?>, Long> stopTimes = new HashMap<>();

	AppHost() {
		// Each test is a fresh process: no cache map is registered and no local receiver is left.
		try {
			Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
			registry.setAccessible(true);
			// Both are static singletons, so without clearing them a map or receiver from an
			// earlier test in the same process would carry over.
			registry.set(null, null);
			Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcastManager.setAccessible(true);
			broadcastManager.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Creates AudioCacheService now, so that any bindService for it receives that instance's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// Creates a service and calls onCreate once per class. Later calls, and start, return the
		// same instance until stopServices destroys it.
		return (T)services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>)t).create()).get();
	}

	/**
	 * Hands every started service its intents and runs the main looper until the condition holds.
	 */
	void runUntil(BooleanSupplier condition) {
		// The limit is 20 s of wall time because worker threads need real time; a condition that
		// never holds fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;

		while (true) {
			Intent intent;

			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
			}
			// Runs the main-looper tasks due within the next 10 ms, including replies that workers
			// posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			stopServices();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The short sleep gives worker threads real time between polls.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Saves the player's playlist file with these songs, so that the app loads them at its start.
	 */
	void savePlaylist(AudioItem... songs) throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("lagu_keroncong", "Saved songs");
		// Four parallel arrays of paths, titles, descriptions and types, in the order addItems
		// expects.
		String[][] fields = new String[4][songs.length];

		for (int i = 0; i < songs.length; i++) {
			fields[0][i] = songs[i].path;
			fields[1][i] = songs[i].title;
			fields[2][i] = songs[i].description;
			fields[3][i] = songs[i].trackType;
		}
		new Playlist.PlaylistLoader(expander.addItems(fields[0], fields[1], fields[2], fields[3]).build())
			.save(app, "lagu_keroncong.m3u");
	}

	/**
	 * Starts the launcher activity as the device does and runs until its songs are listed.
	 */
	ActivityController<Audioplayer_1612316421_18d7f8dfab> startPlayer() {
		// setup() runs the activity through create, start and resume, as a launch would.
		ActivityController<Audioplayer_1612316421_18d7f8dfab> controller =
			Robolectric.buildActivity(Audioplayer_1612316421_18d7f8dfab.class).setup();
		RecyclerView songs = controller.get().findViewById(R.id.song_list);

		runUntil(() -> songs.getChildCount() > 0);
		return controller;
	}

	/**
	 * The row of the song at the position on the player screen, scrolled to and laid out.
	 */
	View row(Audioplayer_1612316421_18d7f8dfab player, int position) {
		RecyclerView songs = player.findViewById(R.id.song_list);

		songs.scrollToPosition(position);
		// Scrolling takes effect only at the next layout, which the main looper runs.
		runUntil(() -> songs.findViewHolderForAdapterPosition(position) != null);
		return songs.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Collects the local broadcasts of the given actions, in order.
	 */
	List<Intent> record(String... actions) {
		// The list is filled on the main thread when the looper delivers broadcasts, so read it
		// after runUntil.
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();

		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * Starts the intent as the app would and runs until a broadcast of the given action arrives.
	 */
	Intent send(Intent intent, String action) {
		// Registered before the start, so that a reply sent quickly is not missed.
		List<Intent> received = record(action);

		app.startService(intent);
		runUntil(() -> !received.isEmpty());
		return received.get(0);
	}

	/**
	 * Destroys each service that stopped itself, with stopSelf() or with the id of its last start,
	 * 20 ms after it did, as the platform does shortly after.
	 */
	private void stopServices() {
		// For example, after starts 1 and 2, stopSelf(1) does not count, but stopSelf(2) or
		// stopSelf() does. The service is destroyed on the first check at least 20 ms after it was
		// first seen stopped. A service that started again meanwhile has its timer reset.
		services.entrySet().removeIf(entry -> {
			ShadowService shadow = shadowOf(entry.getValue().get());
			boolean stopped = shadow.isStoppedBySelf()
				&& (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), 0));

			if (!stopped) {
				stopTimes.remove(entry.getKey());
				return false;
			}
			if (System.nanoTime() - stopTimes.computeIfAbsent(entry.getKey(), k -> System.nanoTime()) < 20000000) {
				return false;
			}
			// The controller runs onDestroy, and removing the service from the map means a later
			// start creates a new instance.
			entry.getValue().destroy();
			lastStartIds.remove(entry.getKey());
			stopTimes.remove(entry.getKey());
			return true;
		});
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Service> type =
				(Class<? extends Service>)Class.forName(intent.getComponent().getClassName());

			ServiceController<? extends Service> running = services.get(type);

			// A service that called stopSelf() is gone before a later start reaches it, as on the
			// platform, so the start creates a new one.
			if (running != null && shadowOf(running.get()).isStoppedBySelf() && shadowOf(running.get()).getStopSelfId() == 0) {
				running.destroy();
				services.remove(type);
				lastStartIds.remove(type);
				stopTimes.remove(type);
			}
			// merge yields 1 on the first start of a class and one more on each later start.
			int startId = lastStartIds.merge(type, 1, Integer::sum);
			Service service = service(type);
			Field stopped = ShadowService.class.getDeclaredField("selfStopped");
			Field stopId = ShadowService.class.getDeclaredField("stopSelfId");

			// A stopSelf(id) from before this start no longer counts, so that a stopSelf() with no
			// id made from now on stops the service, as on the platform.
			stopped.setAccessible(true);
			stopId.setAccessible(true);
			stopped.setBoolean(shadowOf(service), false);
			stopId.setInt(shadowOf(service), 0);
			// Called directly with no flags; an IntentService hands the intent to its worker
			// thread from here.
			service.onStartCommand(intent, 0, startId);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
