/*
 * Runs one extraction on the plugin's worker thread and answers the original call on the main
 * thread: success true via ResultReplyTask type 0, or an extract_failed error via ErrorReplyTask
 * type 0.
 */
package app.php;

import android.os.Handler;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;

public final class ExtractArchiveTask implements Runnable {
    public final String archivePath;
    public final String destinationDir;
    public final ArchiveExtractPlugin plugin;
    public final String requestId;
    public final Result result;

    public ExtractArchiveTask(ArchiveExtractPlugin plugin, String archivePath, String destinationDir, String requestId, Result result) {
        this.plugin = plugin;
        this.archivePath = archivePath;
        this.destinationDir = destinationDir;
        this.requestId = requestId;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ArchiveExtractPlugin archiveExtractPlugin = plugin;
        // The Result is only touched inside tasks posted to this main-thread handler, never from
        // the worker.
        Handler handler = archiveExtractPlugin.mainHandler;

        String archivePath = this.archivePath;
        String destinationDir = this.destinationDir;
        String requestId = this.requestId;
        Result result = this.result;
        try {
            archiveExtractPlugin.extractArchive(new File(archivePath), new File(destinationDir), requestId);
            handler.post(new ResultReplyTask(result, 0));
        } catch (Exception e) {
            // The exception is logged with its stack before the error reply is posted.
            Log.e("ArchiveExtractPlugin", "7z 解压失败: " + e.getMessage(), e);
            handler.post(new ErrorReplyTask(result, e, 0));
        }
    }
}
