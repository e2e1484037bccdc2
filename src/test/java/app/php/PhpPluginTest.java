/*
 * Robolectric tests for the PHP channel. A local HTTP server serves a gzipped tar runtime built
 * around the host's php binary. The first test installs that runtime and then runs version,
 * module, code and built-in server calls against it, while the second checks that calls fail
 * cleanly when no runtime is installed.
 */
package app.php;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.peekpro.AppHarness;
import com.example.peekpro.MainActivity;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhpPluginTest {
    private static final String CHANNEL = "com.peekpro/php";
    private static HttpServer server;
    private static String base;

    /**
     * Writes one tar entry with an explicit size and Unix mode, so permissions such as the
     * executable bit reach the installer.
     */
    private static void add(TarArchiveOutputStream tar, String name, byte[] data, int mode) throws Exception {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        entry.setMode(mode);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    /** A runtime archive around this machine's php, padded with incompressible filler past 30 MiB. */
    @BeforeClass
    public static void serveRuntime() throws Exception {
        ByteArrayOutputStream runtime = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(runtime))) {
            // Lets the tar writer store numeric header fields that exceed the classic tar limits.
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            // toRealPath follows symlinks so the actual binary is packed, and mode 0755 keeps it
            // executable once extracted.
            add(tar, "php-runtime/php", Files.readAllBytes(Paths.get("/usr/bin/php").toRealPath()), 0755);
            add(tar, "php-runtime/libs/libphp-extra.so", new byte[16], 0644);
            // Seeded random filler does not compress, which keeps the archive past 30 MiB so that
            // the install reports many progress steps.
            byte[] filler = new byte[31 * 1024 * 1024];
            new Random(7).nextBytes(filler);
            add(tar, "php-runtime/share/filler.bin", filler, 0644);
        }
        byte[] archive = runtime.toByteArray();
        // Binds to loopback on port 0, so the system picks a free port, which is read back for
        // base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/php.tar.gz", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive);
            exchange.close();
        });
        // Serves only the first 1024 bytes of the archive, giving a truncated download for the
        // failure case.
        server.createContext("/small.tar.gz", exchange -> {
            exchange.sendResponseHeaders(200, 1024);
            exchange.getResponseBody().write(archive, 0, 1024);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static DartExecutor dart() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    private static DartExecutor.Reply call(DartExecutor dart, String method, Map<String, ?> args) {
        return AppHarness.await(dart.invokeMethod(CHANNEL, method, args));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void installThenVersionModulesCodeAndServer() throws Exception {
        DartExecutor dart = dart();
        assertEquals(true, call(dart, "install", Map.of("url", base + "/php.tar.gz")).value);
        List<MethodCall> progress = dart.invocations(CHANNEL);
        int previous = -1;
        for (MethodCall event : progress) {
            assertEquals("onInstallProgress", event.method);
            int value = (Integer) event.arguments;
            // Every event is an onInstallProgress call carrying an integer, and the values never
            // fall.
            assertTrue("progress rises", value >= previous);
            previous = value;
        }
        // The last event must be exactly 100.
        assertEquals(100, previous);

        // Requires the host php to be version 8.
        assertTrue(call(dart, "getVersion", null).value.toString().startsWith("PHP 8"));
        List<String> modules = (List<String>) call(dart, "getModules", null).value;
        assertTrue(modules.contains("Core"));
        // Module names come back without the bracketed section headers that php -m prints.
        assertFalse(modules.stream().anyMatch(m -> m.startsWith("[")));

        Map<String, Object> printed = (Map<String, Object>) call(dart, "runCode", Map.of("code", "echo 6 * 7;")).value;
        // runCode returns its text under textOutputOrError, which here holds only the echoed
        // result.
        assertEquals("42", printed.get("textOutputOrError"));
        String failed = ((Map<String, Object>) call(dart, "runCode", Map.of("code", "throw new Exception('bad thing');")).value)
                .get("textOutputOrError").toString();
        // An uncaught exception comes back as output text, not as a channel error.
        assertTrue(failed, failed.contains("Uncaught Exception: bad thing"));
        String noisy = ((Map<String, Object>) call(dart, "runCode", Map.of("code", "fwrite(STDERR, str_repeat('e', 100000)); echo 'out';")).value)
                .get("textOutputOrError").toString();
        // 100000 bytes of stderr exceed Linux's default 64 KiB pipe buffer, so this returns only
        // if stderr is drained while the process runs. The result is stdout followed by stderr.
        assertEquals("out" + "e".repeat(100000), noisy);

        // startServer returns a base URL, and index.php under it must answer with the expected
        // banner.
        String url = (String) call(dart, "startServer", null).value;
        try (InputStream in = new URL(url + "/index.php").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("PeekPro PHP 8"));
        }
        assertEquals(true, call(dart, "stopServer", null).value);
        // After stopServer replies true, the test waits until the port is no longer served.
        AppHarness.awaitStopped(new URL(url).getPort());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nothingRunsWithoutARuntime() {
        DartExecutor dart = dart();
        Map<String, Object> before = (Map<String, Object>) call(dart, "runCode", Map.of("code", "echo 1;")).value;
        // Without a runtime, runCode answers with a fixed error text instead of running anything.
        assertEquals("Error: PHP 未安装", before.get("textOutputOrError"));
        assertEquals(null, call(dart, "getVersion", null).value);
        // A truncated archive and a path the server does not serve both make install return false.
        assertEquals(false, call(dart, "install", Map.of("url", base + "/small.tar.gz")).value);
        assertEquals(false, call(dart, "install", Map.of("url", base + "/missing.tar.gz")).value);
        List<MethodCall> progress = dart.invocations(CHANNEL);
        // After the failed installs, the last progress event sent is 0.
        assertEquals(0, progress.get(progress.size() - 1).arguments);
        // Unknown method names are answered as not implemented.
        assertTrue(call(dart, "other", null).notImplemented);
    }
}
