/*
 * Bridges a Flutter method channel to a PHP runtime kept under the app's files directory.
 * onMethodCall hands every call to a cached thread pool, and handle dispatches by method name.
 * install, getVersion and getModules go to PhpSetupTask with kinds 2, 0 and 1, and runCode goes to
 * PluginTask kind 1. Server calls are answered here by posting reply tasks to mainHandler. The
 * runtime lives in files/php, pages are served from files/www, and startServer and stopServer are
 * synchronized so at most one server process is held in server.
 */
package app.php;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * PHP 运行时插件：安装运行时、查询版本与扩展、执行代码、在 Web 根目录上启动内置服务器。
 * 调用在工作线程执行，结果经 mainHandler 回到主线程。
 */
public final class PhpPlugin implements FlutterPlugin, MethodCallHandler {
    public Context context;
    public MethodChannel channel;
    /**
     * Channel replies must be sent on the platform main thread, so every reply task is posted here
     * instead of being run on the worker.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the install call's url argument just before PhpSetupTask kind 2 runs on the same
     * worker thread.
     */
    public String downloadUrl;
    /**
     * A cached pool adds threads as needed, so a slow install or server start does not hold up
     * other calls.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The running built-in server or null, read and written only inside the synchronized
     * startServer and stopServer.
     */
    private Process server;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.peekpro/php");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The handler is removed first so no new calls reach the pool, then the server is killed
        // and workers are interrupted; shutdownNow does not wait for them.
        channel.setMethodCallHandler(null);
        stopServer();
        executor.shutdownNow();
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Returns at once; the work and its reply happen later on a pool thread.
        executor.execute(new PluginTask(0, call, this, result));
    }

    public static void handle(MethodCall call, PhpPlugin plugin, Result result) {
        switch (call.method) {
            case "install":
                plugin.downloadUrl = call.argument("url");
                // The setup tasks run inline on this worker thread rather than being resubmitted.
                new PhpSetupTask(plugin, result, 2).run();
                break;
            case "getVersion":
                new PhpSetupTask(plugin, result, 0).run();
                break;
            case "getModules":
                new PhpSetupTask(plugin, result, 1).run();
                break;
            case "runCode":
                new PluginTask(1, plugin, call.argument("code"), result).run();
                break;
            case "startServer":
                // startServer can block for about five seconds while it polls the port, and any
                // failure, including an interrupt, is answered with ErrorReplyTask kind 3.
                try {
                    plugin.mainHandler.post(new StringReplyTask(result, plugin.startServer(), 0));
                } catch (Exception e) {
                    plugin.mainHandler.post(new ErrorReplyTask(result, e, 3));
                }
                break;
            case "stopServer":
                // stopServer does nothing when no server runs, so this always answers true.
                plugin.stopServer();
                plugin.mainHandler.post(new BooleanReplyTask(result, true, 0));
                break;
            default:
                plugin.mainHandler.post(new ResultReplyTask(result, 1));
                break;
        }
    }

    /**
     * Checks only that the php binary exists and is executable; it does not run it.
     */
    public boolean isInstalled() {
        File binary = new File(getPhpBinary());
        return binary.exists() && binary.canExecute();
    }

    public String getPhpDir() {
        return new File(context.getFilesDir(), "php").getAbsolutePath();
    }

    public String getPhpBinary() {
        return new File(getPhpDir(), "php").getAbsolutePath();
    }

    public String getWebRoot() {
        return new File(context.getFilesDir(), "www").getAbsolutePath();
    }

    /**
     * LD_LIBRARY_PATH lets the binary load the shared libraries in php/libs, PHPRC makes PHP read
     * php.ini from php/, and TMPDIR points at the cache directory. startServer merges these three
     * over the inherited environment.
     */
    public Map<String, String> getEnvironment() {
        Map<String, String> env = new HashMap<>();
        env.put("LD_LIBRARY_PATH", new File(getPhpDir(), "libs").getAbsolutePath());
        env.put("PHPRC", getPhpDir());
        env.put("TMPDIR", context.getCacheDir().getAbsolutePath());
        return env;
    }

    /** 写入运行时的 php.ini（PHPRC 指向它），并准备 Web 根目录。 */
    public void registerRuntime() {
        try {
            File ini = new File(getPhpDir(), "php.ini");
            // An existing php.ini is never overwritten. A failed write is only logged, so the
            // caller gets no error and the runtime may lack php.ini.
            if (!ini.exists()) {
                Files.writeString(ini.toPath(), "date.timezone=UTC\nsys_temp_dir=" + context.getCacheDir().getAbsolutePath() + "\n");
            }
            new File(getWebRoot()).mkdirs();
        } catch (IOException e) {
            Log.w("PhpPlugin", "registerRuntime 失败: " + e.getMessage());
        }
    }

    public void createDefaultIndexPhp(File dir) throws IOException {
        dir.mkdirs();
        File index = new File(dir, "index.php");
        // An existing index.php is left as it is, so pages already placed in the web root are
        // served unchanged.
        if (!index.exists()) {
            Files.writeString(index.toPath(), "<?php\necho 'PeekPro PHP ' . PHP_VERSION;\n");
        }
    }

    /** 在回环地址的空闲端口上以 Web 根目录启动 PHP 内置服务器，返回其地址。 */
    public synchronized String startServer() throws IOException, InterruptedException {
        // Any previous server is destroyed first, which keeps at most one process alive.
        stopServer();
        int port;
        // Binding port 0 makes the system pick a free loopback port; the probe socket is closed
        // before PHP is told to bind that same port.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        File webRoot = new File(getWebRoot());
        createDefaultIndexPhp(webRoot);
        ProcessBuilder builder = new ProcessBuilder(getPhpBinary(), "-S", "127.0.0.1:" + port, "-t", webRoot.getAbsolutePath())
                .directory(new File(getPhpDir()));
        builder.environment().putAll(getEnvironment());
        Process process = builder.start();
        server = process;
        new Thread(new ProcessStreamReader(process, port, 0)).start();
        new Thread(new ProcessStreamReader(process, port, 1)).start();
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return "http://127.0.0.1:" + port;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        stopServer();
        throw new IOException("PHP 服务器启动失败");
    }

    public synchronized void stopServer() {
        // Does nothing when no server is held; destroy asks the process to end and does not wait
        // for it to exit.
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    /** 下载到文件，按 0..100 的百分比回调进度。 */
    public static void downloadFile(String url, File file, Function1 progress) throws IOException {
        // Each download uses a fresh OkHttpClient. A non-2xx response throws before the output
        // file is opened, so the file is left untouched.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the size is unknown; every percent is then 0, so progress
            // fires once, with 0.
            long total = response.body().contentLength();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    done += read;
                    // done * 100 is computed as a long; for example, 3,500,000 of 10,000,000 bytes
                    // gives 35. Progress fires only when the whole percent changes, so there are
                    // at most 101 calls.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.invoke(percent);
                    }
                }
            }
        }
    }

    /** 解压 tar.gz 到目录，保留可执行权限。 */
    public static void extractArchive(File tarGz, File dir) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(
                new GzipCompressorInputStream(Files.newInputStream(tarGz.toPath())))) {
            // Entry names are resolved against dir. Directory entries are created as they appear,
            // and file entries create their own parents in case the archive lists a file before
            // its directory.
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                // Files.copy reads the tar stream only to the end of the current entry, and
                // REPLACE_EXISTING lets a reinstall overwrite earlier files.
                Files.copy(tar, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // Octal 0100 is the owner-execute bit; when it is set, the file is made executable
                // for everyone because ownerOnly is false.
                if ((entry.getMode() & 0100) != 0) {
                    target.setExecutable(true, false);
                }
            }
        }
    }

    /** 压缩包只有一个顶层目录时，把其内容移到运行时目录下。 */
    public static void prepareExtracted(File dir) throws IOException {
        // Does nothing unless dir holds exactly one entry and that entry is a directory; for
        // example, php/runtime/{php,libs} becomes php/{php,libs}.
        File[] children = dir.listFiles();
        if (children == null || children.length != 1 || !children[0].isDirectory()) {
            return;
        }
        File top = children[0];
        File[] inner = top.listFiles();
        if (inner != null) {
            for (File child : inner) {
                // Files.move with no options throws FileAlreadyExistsException if dir already
                // holds an entry with that name.
                Files.move(child.toPath(), new File(dir, child.getName()).toPath());
            }
        }
        // File.delete removes only an empty directory, and it is reached only after every child
        // has moved.
        top.delete();
    }
}
