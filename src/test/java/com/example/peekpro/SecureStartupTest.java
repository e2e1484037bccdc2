/*
 * Checks that secureStartupPost fails with secure_startup_post_failed in two cases: when a
 * RefusingStartupServer answers on the configured URL's port, and when nothing listens there. It
 * also checks that bgap and bgp return their own error codes.
 */
package com.example.peekpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.net.URI;
import java.util.Map;

import licence.RefusingStartupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStartupTest {
    @Test
    public void startupPostFailsAgainstTheRefusingServerAndWithoutOne() throws Exception {
        AppHarness app = new AppHarness();
        // The refusing server must listen on the port of the secure_startup_url resource, or the
        // call would never reach it.
        int port = URI.create(app.activity.getString(R.string.secure_startup_url)).getPort();
        try (RefusingStartupServer ignored = new RefusingStartupServer(port)) {
            long start = System.nanoTime();
            DartExecutor.Reply refused = app.call("secureStartupPost", Map.of("q", "activate", "timeoutMs", 3000));
            assertEquals("secure_startup_post_failed", refused.errorCode);
            assertTrue(refused.errorMessage, refused.errorMessage.contains("403"));
            // The refusal must come back within 3.5 s, only 0.5 s above the 3000 ms timeoutMs
            // passed to the call.
            assertTrue(System.nanoTime() - start < 3_500_000_000L);
        }
        // Once the server is closed, the same call with nothing listening fails with the same
        // code.
        assertEquals("secure_startup_post_failed",
                app.call("secureStartupPost", Map.of("q", "activate", "timeoutMs", 3000)).errorCode);
    }

    @Test
    public void bootGuardCallsAreRefused() {
        AppHarness app = new AppHarness();
        assertEquals("bgap_err", app.call("bgap", null).errorCode);
        assertEquals("bgp_err", app.call("bgp", Map.of("buildNonce", "n", "binding", "b")).errorCode);
    }
}
