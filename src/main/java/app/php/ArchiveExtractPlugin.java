/*
 * Exposes 7z extraction to Dart over a method channel. onMethodCall accepts only extract7z, checks
 * both paths and queues an ExtractArchiveTask on a single worker thread, which answers the call
 * later through the main-thread handler. extractArchive reads the archive twice: once to sum entry
 * sizes for a ProgressTracker, then again to write each entry through extractEntry, which feeds
 * byte counts into that tracker. Progress events read channel, so onAttachedToEngine must have run
 * before any call arrives.
 */
package app.php;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public final class ArchiveExtractPlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * Set in onAttachedToEngine; EventDispatchTask reads it for every progress event.
     */
    public MethodChannel channel;
    /**
     * Replies and progress events are posted here so that Result and channel calls run on the main
     * thread, which Flutter platform channels expect.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so extraction requests run one at a time in the order they arrive.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Writes one archive entry below destDir and rejects names that resolve outside of it.
    public static void extractEntry(SevenZFile reader, File destDir, SevenZArchiveEntry entry, ProgressTracker progressTracker) throws IOException {
        String name;
        String relativePath;
        // Anti items, and entries with a missing or blank name, are skipped without error.
        if (entry.isAntiItem() || (name = entry.getName()) == null || StringsKt.isBlank(name)) {
            return;
        }
        // Backslashes become slashes and outer whitespace is trimmed: for example the name
        // \dir\a.txt becomes /dir/a.txt here and dir/a.txt after the loop below.
        String normalized = StringsKt.trim(StringsKt.replace(name, '\\', '/', false)).toString();
        char[] separators = {'/'};
        int length = normalized.length();
        int i = 0;
        // drop leading separators
        while (true) {
            if (i < length) {
                char charAt = normalized.charAt(i);
                if (!(ArraysKt.indexOf(separators, charAt) >= 0)) {
                    relativePath = normalized.subSequence(i, normalized.length()).toString();
                    break;
                }
                i++;
            } else {
                relativePath = "";
                break;
            }
        }
        // A name made only of slashes, such as ///, ends up empty and fails the whole extraction,
        // unlike a blank name, which was skipped above.
        if (relativePath.length() == 0) {
            throw new IOException("压缩包内存在空路径条目");
        }
        File target = new File(destDir, relativePath);
        // Canonical paths resolve .. and symbolic links first: with destDir /data/out the name
        // ../x resolves to /data/x and is rejected, and the added separator keeps /data/out2/x
        // from passing as a prefix match.
        String canonicalPath = destDir.getCanonicalPath();
        String targetCanonicalPath = target.getCanonicalPath();
        if (!targetCanonicalPath.equals(canonicalPath) && !StringsKt.startsWith(targetCanonicalPath, canonicalPath + File.separator, false)) {
            throw new IOException("检测到非法路径穿越条目: " + name);
        }
        if (entry.isDirectory()) {
            if (target.exists() || target.mkdirs()) {
                return;
            }
            throw new IOException("无法创建目录: " + target.getAbsolutePath());
        }
        // Parent folders are created on demand, so a file entry works even when its folder entry
        // is absent or comes later in the archive.
        File parentFile = target.getParentFile();
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            throw new IOException("无法创建父目录: " + parentFile.getAbsolutePath());
        }
        // Streamed entries overwrite an existing file, since FileOutputStream truncates it;
        // entries without data only create an empty file when nothing exists at that path.
        if (entry.hasStream()) {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(target));
            try {
                byte[] buffer = new byte[8192];
                long remaining = entry.getSize();
                // A negative size reads full buffers until read returns 0 or less. A positive size
                // reads no more than that, and zero writes an empty file.
                while (remaining != 0) {
                    // With a known size each read asks for at most the bytes left, so 20000 bytes
                    // take reads of 8192, 8192 and 3616.
                    int read = reader.read(buffer, 0, remaining > 0 ? (int) Math.min(8192L, remaining) : 8192);
                    if (read > 0) {
                        bufferedOutputStream.write(buffer, 0, read);
                        if (remaining > 0) {
                            remaining -= read;
                        }
                        if (read > 0) {
                            // The tracker is shared by all entries, so bytesDone accumulates
                            // across the whole archive rather than per entry.
                            progressTracker.reportProgress(progressTracker.bytesDone + read, false);
                        }
                    } else {
                        break;
                    }
                }
                bufferedOutputStream.flush();
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(bufferedOutputStream, th);
                }
            }
            bufferedOutputStream.close();
        } else if (!target.exists()) {
            target.createNewFile();
        }
        try {
            if (entry.getHasLastModifiedDate()) {
                target.setLastModified(entry.getLastModifiedDate().getTime());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Throws IOException when archive is not an existing regular file or destDir cannot be
     * created; a failing entry aborts the rest and leaves files already written in place.
     */
    public final void extractArchive(File archive, File destDir, String requestId) throws IOException {
        if (!archive.exists() || !archive.isFile()) {
            throw new IOException("压缩包不存在: " + archive.getAbsolutePath());
        }
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("无法创建目标目录: " + destDir.getAbsolutePath());
        }
        long totalBytes = 0;
        // first pass: sum the sizes of all entries with content
        SevenZFile reader = new SevenZFile(archive);
        try {
            for (SevenZArchiveEntry entry = reader.getNextEntry(); entry != null; entry = reader.getNextEntry()) {
                // Only positive sizes count; directories, anti items and entries of unknown size
                // add nothing, so totalBytes can be 0.
                if (!entry.isAntiItem() && !entry.isDirectory() && entry.hasStream() && entry.getSize() > 0) {
                    totalBytes += entry.getSize();
                }
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(reader, th);
            }
        }
        reader.close();
        ProgressTracker progressTracker = new ProgressTracker(this, requestId, totalBytes);
        // A forced 0 report tells Dart the total before any bytes are written.
        progressTracker.reportProgress(0L, true);
        // second pass: extract
        SevenZFile reader2 = new SevenZFile(archive);
        try {
            for (SevenZArchiveEntry entry2 = reader2.getNextEntry(); entry2 != null; entry2 = reader2.getNextEntry()) {
                extractEntry(reader2, destDir, entry2, progressTracker);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(reader2, th);
            }
        }
        reader2.close();
        // Forced so the last event always reports completed equal to total, even when throttling
        // skipped the final steps.
        progressTracker.reportProgress(totalBytes, true);
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Context applicationContext = binding.getApplicationContext();
        MethodChannel methodChannel = new MethodChannel(binding.getBinaryMessenger(), "com.peekpro/archive_extract");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        methodChannel.setMethodCallHandler(null);
        this.executor.shutdownNow();
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall call, Result result) {
        String requestId;
        if (!"extract7z".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String archivePath = (String) call.argument("archivePath");
        String destinationDir = (String) call.argument("destinationDir");
        // A missing requestId becomes an empty string; it is echoed in each progress event so Dart
        // can tell requests apart.
        String rawRequestId = (String) call.argument("requestId");
        if (rawRequestId != null) {
            requestId = rawRequestId;
        } else {
            requestId = "";
        }
        // Missing or blank paths are answered at once with invalid_args; valid calls are answered
        // later from the worker.
        if (archivePath == null || StringsKt.isBlank(archivePath) || destinationDir == null || StringsKt.isBlank(destinationDir)) {
            result.error("invalid_args", "archivePath 或 destinationDir 为空", null);
        } else {
            this.executor.execute(new ExtractArchiveTask(this, archivePath, destinationDir, requestId, result));
        }
    }
}
