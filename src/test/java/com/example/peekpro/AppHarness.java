/*
 * Starts MainActivity under Robolectric and sends method calls on the app channel as the Dart side
 * would. Each call waits, turning the main looper, until its reply completes or a deadline passes.
 * awaitStopped probes a loopback port until no server answers there.
 */
package com.example.peekpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as the app starts and plays the Dart side on its channels. */
public final class AppHarness {
    /**
     * The channel for app method calls, and for callbacks such as onUserLeaveHint that the
     * activity sends back.
     */
    static final String APP = "com.peekpro/app";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final DartExecutor dart;

    AppHarness() {
        this(null);
    }

    AppHarness(Intent intent) {
        // setup() moves the activity through create, start and resume, so the engine and its
        // channels exist before any call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Returns the reply even if it timed out, so callers check done or value themselves.
     */
    DartExecutor.Reply call(String method, Map<String, ?> arguments) {
        return await(dart.invokeMethod(APP, method, arguments));
    }

    /** Waits until nothing listens on the loopback port (a connect to a free port may reach itself). */
    public static void awaitStopped(int port) throws Exception {
        // Each pass opens a fresh socket with a 2 s connect timeout. A refused connect ends the
        // wait; a timeout escapes as an exception.
        for (int tries = 0; ; tries++) {
            try (java.net.Socket probe = new java.net.Socket()) {
                probe.connect(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 2000);
                // Landing on its own port means the socket reached itself rather than a server, so
                // the port is free.
                if (probe.getLocalPort() == port) {
                    return;
                }
                // A real listener is retried after 100 ms pauses. The 51st answering connect,
                // after about 5 s of waits, fails the test.
                if (tries == 50) {
                    throw new AssertionError("port " + port + " still answers");
                }
                Thread.sleep(100);
            } catch (java.net.ConnectException refused) {
                return;
            }
        }
    }

    public static DartExecutor.Reply await(DartExecutor.Reply reply) {
        // Thirty seconds in nanoseconds. On timeout the reply comes back not done, and the
        // caller's assertions fail.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!reply.done && System.nanoTime() < deadline) {
            // Idling runs the tasks posted to the main looper, where replies are delivered. The 5
            // ms sleep happens only while a reply is still pending, for example one completed from
            // another thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.done) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return reply;
    }
}
