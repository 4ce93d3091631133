/*
 * Stands in for the Android system in Robolectric tests. Each service class is created once and
 * cached, and start passes an intent to that instance's onStartCommand. runUntil keeps draining
 * intents the app started, idling the main looper and sleeping briefly until a condition holds or
 * ten seconds pass. A local receiver records every broadcast of the constructor's actions in
 * order, and last and await search that record from the newest. serve adds paths to one lazily
 * started loopback HTTP server; stop must be called after each test to destroy the services,
 * unregister the receiver and stop the server.
 */
package com.cyritix.loudalarms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Android's part under Robolectric: keeps one instance of each service, hands it every intent
 * that is started, runs the main looper, and records the local broadcasts of the given actions.
 * It also serves files over HTTP on loopback.
 */
class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    /**
     * One instance per class, created by computeIfAbsent, so every start and every test call
     * reaches the same service object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    AndroidHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        // The default category is added so that broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        started.add(intent);
        try {
            // The service class comes from the intent's component, so intents must be explicit;
            // startId is the running count of starts, for example 1 for the first.
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, started.size());
            return (T) service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the started services and the main looper until done, for ten seconds at most. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Intents the app started on its own, for instance by sending a PendingIntent, are fed
            // back through start.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads, such as downloads, make progress
                // between looper runs.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    Intent await(String action) {
        runUntil(() -> last(action) != null);
        return last(action);
    }

    /** Lets Robolectric's MediaPlayer play the URI as a sound of a second. */
    void playable(String uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    String serve(String path, String type, int status, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 picks a free port; each later call adds a context to the same server, and the
            // returned URL carries the chosen port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact body length is sent as the response length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Ends the services and the recording, which would outlive the test in the process. */
    void stop() {
        services.values().forEach(Service::onDestroy);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop(0);
        }
    }
}
