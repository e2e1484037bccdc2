/*
 * Builds a MainActivity with Robolectric, listens on the player's event channel, and runs a
 * loopback HTTP server whose paths count hits and record request headers. Tests register bodies
 * with serve, start playback with play, invoke other methods with call and read events with named.
 * play adds an X-Token header and any extra arguments. until pumps the main looper between checks,
 * because replies and events are delivered through it. close stops the server and disposes the
 * manager if the engine still lists the plugin.
 */
package com.example.peekpro.exoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.peekpro.AppHarness;
import com.example.peekpro.MainActivity;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The app with its ExoPlayer plugin, a local media server, and the Dart side of the player channels. */
final class PlayerHarness implements AutoCloseable {
    static final String CHANNEL = "plugins.peekpro/exoplayer";

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final FlutterEngine engine = activity.getFlutterEngine();
    final DartExecutor dart = engine.getDartExecutor();
    /**
     * Every message sent on the events channel is appended here; named filters the list by each
     * message's event key.
     */
    final List<Object> events = dart.listen(CHANNEL + "_events", null);
    final HttpServer server;
    final String base;
    /**
     * Request counters per path. serve creates a fresh counter for each path it registers.
     */
    final Map<String, AtomicInteger> hits = new HashMap<>();
    /**
     * Synchronised because the HTTP server's handler threads add to it while the test thread reads
     * it.
     */
    final List<Map<String, List<String>>> requestHeaders = Collections.synchronizedList(new ArrayList<>());

    PlayerHarness() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is then read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void serve(String path, String contentType, byte[] body) {
        hits.put(path, new AtomicInteger());
        // Each request bumps the path's counter and copies its headers, then answers 200 with the
        // fixed content type and body.
        server.createContext(path, exchange -> {
            hits.get(path).incrementAndGet();
            requestHeaders.add(new HashMap<>(exchange.getRequestHeaders()));
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    ExoPlayerManager manager() {
        return ExoPlayerPlugin.getPlayerManager(engine.getPlugins().get(ExoPlayerPlugin.class));
    }

    DartExecutor.Reply call(String method, Map<String, ?> args) {
        return AppHarness.await(dart.invokeMethod(CHANNEL, method, args));
    }

    DartExecutor.Reply play(String path, Object... more) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", base + path);
        args.put("headers", Map.of("X-Token", "t1"));
        // The extra arguments must be an even number of alternating key and value items.
        for (int i = 0; i < more.length; i += 2) {
            args.put((String) more[i], more[i + 1]);
        }
        return call("initialize", args);
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> named(String event) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (events) {
            for (Object e : events) {
                if (e instanceof Map && event.equals(((Map<String, Object>) e).get("event"))) {
                    found.add((Map<String, Object>) e);
                }
            }
        }
        return found;
    }

    /** Runs the main looper (and waits for loads) until the test holds or time runs out. */
    boolean until(Predicate<PlayerHarness> test) throws InterruptedException {
        // Each round idles the looper, tests, then advances the main looper clock 50 ms and sleeps
        // 5 ms so server and loader threads can progress. That allows up to 2000 rounds, or 100 s
        // of looper time.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (test.test(this)) {
                return true;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return false;
    }

    @Override
    public void close() {
        server.stop(0);
        // Disposes only while the engine still lists the plugin, since a test may destroy the
        // engine first.
        if (engine.getPlugins().get(ExoPlayerPlugin.class) != null) {
            manager().dispose();
        }
    }
}
