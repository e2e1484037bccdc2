/*
 * Runs PHP setup and query work and posts each answer back through the plugin's mainHandler
 * instead of calling the Result directly. Kind 0 runs the installed binary with --version and kind
 * 1 runs it with -m. Any other kind installs the runtime: it downloads an archive, extracts it,
 * sets file permissions, registers the runtime and writes a default index page. Both queries start
 * the process in the PHP directory, with the plugin's environment layered over the inherited one.
 * Progress goes out through a CallbackFunction of kind 0. Failures are logged and turned into a
 * null, empty-list or false reply rather than thrown.
 */
package app.php;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class PhpSetupTask implements Runnable {

    /**
     * Selects the branch in run(): 0 and 1 are read-only queries, and every other value performs
     * the install.
     */
    public final int kind;
    public final PhpPlugin plugin;
    public final Result callback;

    public PhpSetupTask(PhpPlugin phpPlugin, Result result, int i) {
        this.kind = i;
        this.plugin = phpPlugin;
        this.callback = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Replies with the output of "php --version", or null.
                PhpPlugin phpPlugin = plugin;
                String version = null;
                if (phpPlugin.isInstalled()) {
                    try {
                        String[] strArr = {phpPlugin.getPhpBinary(), "--version"};
                        // Merging stderr into stdout means text printed on either stream is
                        // captured, and only one pipe needs draining, so the process cannot stall
                        // on a full error pipe.
                        ProcessBuilder processBuilderRedirectErrorStream = new ProcessBuilder(strArr).directory(new File(phpPlugin.getPhpDir())).redirectErrorStream(true);
                        Map<String, String> mapEnvironment = processBuilderRedirectErrorStream.environment();
                        // Entries from getEnvironment() overwrite inherited variables with the
                        // same key, so the plugin's values take precedence.
                        Set<Map.Entry<String, String>> setEntrySet = phpPlugin.getEnvironment().entrySet();
                        for (Map.Entry<String, String> entry : setEntrySet) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            mapEnvironment.put(key, value);
                        }
                        Process processStart = processBuilderRedirectErrorStream.start();
                        InputStream inputStream = processStart.getInputStream();
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
                        // Output is read to end-of-stream before waitFor(), so the pipe is emptied
                        // while the process runs; waiting first could block if the output filled
                        // the pipe.
                        String output = TextStreamsKt.readText(new BufferedReader(inputStreamReader, 8192));
                        processStart.waitFor();
                        // The whole trimmed text is returned, including any lines after the first.
                        CharSequence trimmed = StringsKt.trim(output);
                        version = trimmed.toString();
                    } catch (Exception e) {
                        Log.w("PhpPlugin", "获取 PHP 版本失败: " + e.getMessage());
                    }
                }
                phpPlugin.mainHandler.post(new StringReplyTask(this.callback, version, 0));
                return;
            case 1:
                // Replies with the module names listed by "php -m", skipping section headers.
                PhpPlugin phpPlugin2 = plugin;
                // Starts as an empty list, so an uninstalled runtime or a failed run replies with
                // an empty list rather than null.
                Object empty = CollectionsKt.emptyList();
                Object obj = empty;
                if (phpPlugin2.isInstalled()) {
                    try {
                        String[] strArr2 = {phpPlugin2.getPhpBinary(), "-m"};
                        ProcessBuilder processBuilderRedirectErrorStream2 = new ProcessBuilder(strArr2).directory(new File(phpPlugin2.getPhpDir())).redirectErrorStream(true);
                        Map<String, String> mapEnvironment2 = processBuilderRedirectErrorStream2.environment();
                        Set<Map.Entry<String, String>> setEntrySet2 = phpPlugin2.getEnvironment().entrySet();
                        for (Map.Entry<String, String> entry2 : setEntrySet2) {
                            String key2 = entry2.getKey();
                            String value2 = entry2.getValue();
                            mapEnvironment2.put(key2, value2);
                        }
                        Process processStart2 = processBuilderRedirectErrorStream2.start();
                        InputStream inputStream2 = processStart2.getInputStream();
                        InputStreamReader inputStreamReader2 = new InputStreamReader(inputStream2, Charsets.UTF_8);
                        String output2 = TextStreamsKt.readText(new BufferedReader(inputStreamReader2, 8192));
                        processStart2.waitFor();
                        // Limit 0 keeps every piece, so a trailing newline produces a final empty
                        // string, which the filter below removes; a trailing carriage return
                        // disappears in the trim.
                        Iterable lines = StringsKt.split(output2, new String[]{"\n"}, false, 0);
                        int capacity = CollectionsKt.collectionSizeOrDefault(lines, 10);
                        ArrayList arrayList = new ArrayList(capacity);
                        for (String str : (Iterable<String>) lines) {
                            CharSequence trimmedLine = StringsKt.trim(str);
                            String string = trimmedLine.toString();
                            arrayList.add(string);
                        }
                        ArrayList arrayList2 = new ArrayList();
                        for (Object next : arrayList) {
                            String str2 = (String) next;
                            // Example: the output "[PHP Modules]\nCore\n\n[Zend Modules]\n" keeps
                            // only "Core", because blank lines and bracketed headers are dropped.
                            if (str2.length() > 0 && !str2.startsWith("[")) {
                                arrayList2.add(next);
                            }
                        }
                        obj = arrayList2;
                    } catch (Exception e2) {
                        Log.w("PhpPlugin", "获取扩展列表失败: " + e2.getMessage());
                    }
                }
                phpPlugin2.mainHandler.post(new SuccessReplyTask(this.callback, obj, 1));
                return;
            default:
                // Installs the PHP runtime if needed and replies whether it is usable.
                PhpPlugin phpPlugin3 = plugin;
                // Kind 0 posts each percentage to the plugin's mainHandler, so every invoke below
                // reaches the Flutter side as a progress update.
                final CallbackFunction callbackFunction = new CallbackFunction(phpPlugin3, 0);
                File file = new File(phpPlugin3.getPhpDir());
                File file2 = new File(phpPlugin3.getPhpBinary());
                // z is the final reply, and every failure path below sets it to false.
                boolean z = true;
                // An existing executable binary skips the download entirely; the runtime is only
                // registered again and progress jumps straight to 100.
                if (file2.exists() && file2.canExecute()) {
                    phpPlugin3.registerRuntime();
                    callbackFunction.invoke(100);
                } else {
                    try {
                        file.mkdirs();
                        Log.i("PhpPlugin", "开始下载 PHP 运行时...");
                        callbackFunction.invoke(5);
                        String string2 = phpPlugin3.downloadUrl;
                        // A null, empty or whitespace-only downloadUrl falls back to the built-in
                        // default address.
                        if (string2 == null || StringsKt.isBlank(string2)) {
                            string2 = "https://downloads.example/php/php-android-arm64.tar.gz";
                        }
                        Context context = phpPlugin3.context;
                        // Reading context before it has been set throws
                        // UninitializedPropertyAccessException, which the outer catch turns into a
                        // false reply.
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }
                        // The archive is kept under a fixed name in the app's cache directory.
                        File file3 = new File(context.getCacheDir(), "php-runtime.tar.gz");
                        boolean downloaded = false;
                        try {
                            Log.i("PhpPlugin", "尝试下载: " + string2);
                            // Download progress goes through a kind 1 CallbackFunction, which
                            // rescales it into the 5 to 70 range before passing it on to
                            // callbackFunction.
                            PhpPlugin.downloadFile(string2, file3, new CallbackFunction(callbackFunction, 1));
                            // A file smaller than this size is treated as truncated and deleted,
                            // and it counts as a failed download just as an exception does.
                            if (file3.length() < 31457280) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("下载文件过小，可能不完整: ");
                                sb.append(file3.length());
                                sb.append(" bytes");
                                String string3 = sb.toString();
                                Log.w("PhpPlugin", string3);
                                file3.delete();
                            } else {
                                downloaded = true;
                            }
                        } catch (Exception e5) {
                            Log.w("PhpPlugin", "下载失败: " + e5.getMessage());
                            file3.delete();
                        }
                        // When the download failed, progress is reset to 0 before the reply of
                        // false.
                        if (!downloaded) {
                            String string4 = "下载失败，请检查网络连接或更换下载链接";
                            Log.e("PhpPlugin", string4);
                            callbackFunction.invoke(0);
                            z = false;
                        } else {
                            // Progress then moves from 70 to 85 to 90 to 100 across extraction,
                            // preparation, permission setting and registration.
                            callbackFunction.invoke(70);
                            Log.i("PhpPlugin", "解压 PHP 运行时...");
                            PhpPlugin.extractArchive(file3, file);
                            callbackFunction.invoke(85);
                            PhpPlugin.prepareExtracted(file);
                            // The binary's presence after extraction is the test of success;
                            // without it the install reports false and registration is skipped.
                            if (file2.exists()) {
                                // The one-argument setExecutable applies to the owner only, unlike
                                // the library permissions below.
                                file2.setExecutable(true);
                                File file4 = new File(file, "libs");
                                // Shared libraries in libs are made readable and executable for
                                // everyone (ownerOnly false), covering plain ".so" names and
                                // versioned names such as "libx.so.1".
                                if (file4.exists() && file4.isDirectory()) {
                                    File[] fileArrListFiles = file4.listFiles();
                                    // listFiles() returns null when the directory cannot be read,
                                    // in which case no permissions change but the log line below
                                    // still runs.
                                    if (fileArrListFiles != null) {
                                        for (File file5 : fileArrListFiles) {
                                            String name = file5.getName();
                                            if (name.endsWith(".so")) {
                                                file5.setReadable(true, false);
                                                file5.setExecutable(true, false);
                                            } else {
                                                String name2 = file5.getName();
                                                if (name2.contains(".so.")) {
                                                    file5.setReadable(true, false);
                                                    file5.setExecutable(true, false);
                                                }
                                            }
                                        }
                                    }
                                    Log.i("PhpPlugin", "共享库权限已设置");
                                }
                                callbackFunction.invoke(90);
                                // The runtime is registered before the index page is written. A
                                // failure while writing the page is only logged, so it cannot turn
                                // a finished install into a false reply.
                                phpPlugin3.registerRuntime();
                                try {
                                    File file6 = new File(phpPlugin3.getWebRoot());
                                    phpPlugin3.createDefaultIndexPhp(file6);
                                } catch (Exception e3) {
                                    Log.e("PhpPlugin", "createDefaultIndexPhp 失败: " + e3.getMessage());
                                }
                                Log.i("PhpPlugin", "PHP 运行时安装成功！");
                                callbackFunction.invoke(100);
                            } else {
                                Log.e("PhpPlugin", "PHP 二进制文件不存在，解压可能失败");
                                z = false;
                            }
                        }
                    } catch (Exception e6) {
                        // Any other exception, including one from extraction or preparation, ends
                        // the install with false and a printed stack trace.
                        Log.e("PhpPlugin", "安装 PHP 失败: " + e6.getMessage());
                        e6.printStackTrace();
                        z = false;
                    }
                }
                // Exactly one reply is posted per run, whichever path was taken.
                phpPlugin3.mainHandler.post(new BooleanReplyTask(this.callback, z, 0));
                return;
        }
    }
}
