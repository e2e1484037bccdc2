/*
 * Bundles a target, an argument and an extra value so that a handler call can run later, on
 * whatever thread executes this Runnable. Kind 0 dispatches a PhpPlugin method call, and kind 1
 * evaluates PHP code. Kinds 2 and 3 forward to image decoding and to a request handler. Kind 4
 * sends a method call back to Flutter over the plugin's channel. What target, arg and extra hold
 * depends on kind, and each case casts them, so a constructor call that does not match its kind
 * fails with ClassCastException only when run.
 */
package app.php;


import com.example.peekpro.MainActivity;
import com.peekpro.thunder.ThunderPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Runnable that performs one of several deferred actions, selected by {@code kind}.
 */
public final class PluginTask implements Runnable {

    public final int kind;
    /**
     * These slots carry no type of their own; the casts in run() fix each one's type per kind.
     */
    public final Object target;
    public final Object arg;
    public final Object extra;

    public PluginTask(int kind, Object target, Object arg, Object extra) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Argument order here is call, plugin, result, matching the target, arg and extra
                // slots.
                PhpPlugin.handle((MethodCall) target, (PhpPlugin) arg, (Result) extra);
                break;
            case 1:
                // Runs a PHP snippet with "php -r" and replies with its combined output.
                PhpPlugin plugin = (PhpPlugin) target;
                String script = (String) arg;
                Result result = (Result) extra;
                Map map;
                // Without a runtime, the reply still uses the same map key, so the caller always
                // reads textOutputOrError.
                if (!plugin.isInstalled()) {
                    map = MapsKt.mapOf(new Pair("textOutputOrError", "Error: PHP 未安装"));
                } else {
                    Process processStart = null;
                    try {
                        // The script goes to the process as a single argument with no shell
                        // involved, so no quoting or escaping is needed.
                        ProcessBuilder processBuilderDirectory = new ProcessBuilder(plugin.getPhpBinary(), "-r", script).directory(new File(plugin.getPhpDir()));
                        Map<String, String> mapEnvironment = processBuilderDirectory.environment();
                        Set<Map.Entry<String, String>> setEntrySet = plugin.getEnvironment().entrySet();
                        for (Map.Entry<String, String> entry : setEntrySet) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            mapEnvironment.put(key, value);
                        }
                        processStart = processBuilderDirectory.start();
                        InputStream inputStream = processStart.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                        int i = 8192;
                        InputStream errorStream = processStart.getErrorStream();
                        InputStreamReader inputStreamReader2 = new InputStreamReader(errorStream, Charsets.UTF_8);
                        // Standard error is read on its own thread, so a script that fills its pipe cannot block standard output.
                        FutureTask<String> errorReader = new FutureTask<>(() -> TextStreamsKt.readText(new BufferedReader(inputStreamReader2, i)));
                        new Thread(errorReader).start();
                        String output = TextStreamsKt.readText(new BufferedReader(inputStreamReader, i));
                        // get() waits for the reader thread; an exception raised there arrives
                        // wrapped in ExecutionException and falls into the catch below.
                        String errorOutput = errorReader.get();
                        processStart.waitFor();
                        // Stdout comes first and stderr is appended with no separator; for example
                        // "ok\n" plus an empty stderr becomes "ok".
                        String trimmed = StringsKt.trim(output + errorOutput).toString();
                        map = MapsKt.mapOf(new Pair("textOutputOrError", trimmed));
                    } catch (Exception e) {
                        // A null exception message gives the text "Error: null".
                        String str = "Error: " + e.getMessage();
                        map = MapsKt.mapOf(new Pair("textOutputOrError", str));
                    } finally {
                        // Closes the pipes, and ends the script if reading it failed.
                        if (processStart != null) {
                            processStart.destroy();
                        }
                    }
                }
                // The reply is posted through mainHandler instead of calling the Result from this
                // thread.
                plugin.mainHandler.post(new MapReplyTask(result, map, 0));
                break;
            case 2:
                MainActivity.decodeImageToPng((MainActivity) target, (byte[]) arg, (Result) extra);
                break;
            case 3:
                ThunderPlugin.handleRequest((ThunderPlugin) target, (String) arg, (Result) extra);
                break;
            case 4:
                PhpPlugin owner = (PhpPlugin) target;
                String method = (String) arg;
                Object obj = extra;
                MethodChannel channel = owner.channel;
                // With no channel set, the call is silently dropped.
                if (channel != null) {
                    // The null result callback means any answer from the Flutter side is ignored.
                    channel.invokeMethod(method, obj, null);
                }
                break;
            default:
                break;
        }
    }
}
