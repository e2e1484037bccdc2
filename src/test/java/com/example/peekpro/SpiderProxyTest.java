package com.example.peekpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpiderProxyTest {
    private HttpServer jarServer;
    private String base;

    @Before
    public void serveJar() throws Exception {
        jarServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        jarServer.createContext("/spider.jar", exchange -> {
            byte[] jar = "PK\u0003\u0004 spider jar".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar);
            exchange.close();
        });
        jarServer.start();
        base = "http://127.0.0.1:" + jarServer.getAddress().getPort();
    }

    @After
    public void stop() {
        jarServer.stop(0);
        ProxyState.INSTANCE.stop();
    }

    private static Map<String, Object> spiderArgs(String api, String code, String ext) {
        Map<String, Object> args = new HashMap<>();
        args.put("apiUrl", api);
        args.put("code", code);
        args.put("ext", ext);
        return args;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testSpiderAnswersWithItsFirstCall() {
        AppHarness app = new AppHarness();
        DartExecutor.Reply reply = app.call("testSpider", spiderArgs(base + "/spider.jar", "csp_Demo", "movies"));
        Map<String, Object> answer = (Map<String, Object>) reply.value;
        assertEquals(true, answer.get("success"));
        assertEquals("{\"class\":[\"movies\"]}", answer.get("result"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testSpiderErrors() {
        AppHarness app = new AppHarness();
        assertEquals("INVALID_INPUT", app.call("testSpider", spiderArgs(" ", "csp_Demo", "")).errorCode);
        assertEquals("INVALID_INPUT", app.call("prepareProxySpider", spiderArgs(base + "/spider.jar", "", "")).errorCode);

        DartExecutor.Reply missingJar = app.call("testSpider", spiderArgs(base + "/missing.jar", "csp_Demo", ""));
        assertEquals("JAR_ERROR", missingJar.errorCode);
        assertTrue(missingJar.errorMessage.contains("404"));
        assertEquals("JAR_ERROR", app.call("testSpider", spiderArgs(base + "/spider.jar", "csp_NoSuchSpider", "")).errorCode);

        Map<String, Object> thrown = (Map<String, Object>) app.call("testSpider",
                spiderArgs(base + "/spider.jar", "com.github.catvod.spider.Demo", "boom")).value;
        assertEquals(false, thrown.get("success"));
        assertEquals("home failed", thrown.get("error"));

        Map<String, Object> missingClass = (Map<String, Object>) app.call("testSpider",
                spiderArgs(base + "/spider.jar", "csp_Demo", "missing")).value;
        assertEquals(false, missingClass.get("success"));
        assertEquals("com/example/Missing", missingClass.get("error"));
    }

    @Test
    public void preparedSpiderAnswersTheLocalProxyUntilStopped() throws Exception {
        AppHarness app = new AppHarness();
        assertEquals(0, app.call("getProxyPort", null).value);
        assertEquals(Map.of("success", true), app.call("prepareProxySpider", spiderArgs(base + "/spider.jar", "csp_Demo", "")).value);
        int port = (Integer) app.call("getProxyPort", null).value;
        assertTrue(port > 0);

        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + port + "/proxy?do=ck&url=a%20b").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("text/plain", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            assertEquals("proxied a b", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/proxy?url=missing")
                .openConnection()).getResponseCode());

        ProxyState.INSTANCE.stop();
        assertEquals(0, app.call("getProxyPort", null).value);
        AppHarness.awaitStopped(port);
    }
}
