/*
 * Stands in for the Android system under Robolectric. It keeps one ServiceController per service
 * class, so repeated starts reach the same instance, and destroys that instance once it has
 * stopped itself. runServices drains the application's queue of started services, and start or
 * deliver hand single intents to onStartCommand. record appends local broadcasts to a shared list
 * on the main looper, so they appear only after idle; waitFor alternates sleeping and idling so
 * that work posted from worker threads gets delivered. serve and url give code under test a
 * loopback HTTP server on a free port.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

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

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests: runs the services the app starts, one instance per service
 * while it runs, IntentServices on their own worker thread; binds AudioCacheService; records
 * local broadcasts; serves files over HTTP on this machine.
 */
final class Host {
	/**
	 * The Robolectric application that intents, receivers, the file store and the bind answers all
	 * use.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by receivers on the main looper, in delivery order; tests read and count it directly.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Keyed by service class name; an entry means the service is created and not yet destroyed.
	 * controller adds entries, and stopIfStopped and destroyAll remove them.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Incremented before every onStartCommand, so the ids run 1, 2, 3 across all services of this
	 * Host.
	 */
	private int startId;

	/**
	 * Clearing the field makes the next getInstance build a fresh manager, so record must be
	 * called after this constructor.
	 */
	Host() {
		// Receivers of earlier tests' services stay registered in the static LocalBroadcastManager.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Records every local broadcast with one of the given actions. */
	Host record(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Every category on an intent must appear in the filter, so this lets intents sent with
		// the default category match too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is never unregistered; it lives until another Host clears the manager.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		return this;
	}

	/** The actions of the recorded broadcasts, in order. */
	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Keeps the text after the last dot: "x.broadcast.PLAYLIST_LOADED" gives
			// "PLAYLIST_LOADED". An action with no dot is kept whole, since lastIndexOf returns -1
			// and substring(0) follows.
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** Creates AudioCacheService and answers bindService calls for it with its binder. */
	AudioCacheService bindCacheService() {
		// Going through controller makes a later start of AudioCacheService reach the same
		// instance whose binder is handed out here.
		AudioCacheService service = (AudioCacheService) controller(new Intent(app, AudioCacheService.class)).get();
		// The binder is fetched once, and every bindService call for this component gets that same
		// object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
		return service;
	}

	/** Runs the started services until none is left to start, delivering broadcasts between. */
	void runServices() {
		// Idling first delivers broadcasts posted before the call, whose receivers may start
		// services.
		idle();
		Intent intent;
		// Each start can queue further starts, and this same loop picks them up until the queue is
		// empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric lists bindService calls among the starts too.
			if (new Intent(app, AudioCacheService.class).filterEquals(intent)) {
				continue;
			}
			start(intent);
			idle();
		}
	}

	/** Hands the intent to its service's onStartCommand and waits for an IntentService's worker. */
	Service start(Intent intent) {
		Service service = deliver(intent);
		if (service instanceof IntentService) {
			// An IntentService stops itself once its worker has handled the intent.
			waitFor(() -> shadowOf(service).isStoppedBySelf());
		}
		// Also catches a service that called stopSelf during onStartCommand.
		stopIfStopped(service);
		return service;
	}

	/** Hands the intent to its service's onStartCommand only. */
	Service deliver(Intent intent) {
		ServiceController<? extends Service> controller = controller(intent);
		// Flags are 0; the startId is unique across this Host.
		controller.withIntent(intent).startCommand(0, ++startId);
		return controller.get();
	}

	/** A service that stopped itself is destroyed, as Android does. */
	void stopIfStopped(Service service) {
		String name = service.getClass().getName();
		// The map check makes a second call for an already destroyed service do nothing.
		if (running.get(name) != null && shadowOf(service).isStoppedBySelf()) {
			// The next intent for this class builds a new instance.
			running.remove(name).destroy();
		}
	}

	/** Destroys every running service. */
	void destroyAll() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		// Delivers what the onDestroy calls posted to the main thread.
		idle();
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(Intent intent) {
		// The intent must name its component explicitly; an implicit intent has no component and
		// fails here.
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				// create runs onCreate once; later intents reuse this controller without creating
				// the service again.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, controller);
		}
		return controller;
	}

	/** Delivers what is posted to the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main thread until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Checked after the condition, so a condition that holds at the deadline still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The sleep gives worker threads time to run; the idle then delivers what they
				// posted.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** An HTTP server on this machine answering each path with the given status, type and body. */
	static HttpServer serve(Map<String, Object[]> answers) throws IOException {
		// Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// An answer is {Integer status, String content type, byte[] body}; a path without one
			// gets 404, text/plain and an empty body.
			Object[] answer = answers.get(exchange.getRequestURI().getPath());
			byte[] body = answer != null ? (byte[]) answer[2] : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", answer != null ? (String) answer[1] : "text/plain");
			// For HttpServer a length of 0 means chunked encoding, so an empty body ends when the
			// stream closes.
			exchange.sendResponseHeaders(answer != null ? (Integer) answer[0] : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}
}
