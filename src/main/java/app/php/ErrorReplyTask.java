/*
 * Turns a caught exception into a Flutter error or failure reply, picking the form from replyType;
 * it runs on the main thread, where ExtractArchiveTask posts it with type 0.
 */
package app.php;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ErrorReplyTask implements Runnable {
    public final Exception error;
    public final Result result;
    public final int replyType;

    public ErrorReplyTask(Result result, Exception error, int replyType) {
        this.replyType = replyType;
        this.result = result;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int type = replyType;
        Throwable exception = error;
        Result result = this.result;
        switch (type) {
            case 0:
                // Type 0 falls back to a fixed message when the exception has none and sends the
                // stack trace as error details.
                String message = exception.getMessage();
                if (message == null) {
                    message = "7z 解压失败";
                }
                result.error("extract_failed", message, Log.getStackTraceString(exception));
                return;
            case 1:
                // Type 1 reports failure as a normal success result, a map with success false and
                // the message.
                result.success(MapsKt.mapOf(new Pair("success", Boolean.FALSE), new Pair("error", exception.getMessage())));
                return;
            case 2:
                result.error("SCAN_ALBUM_VIDEOS_ERROR", exception.getMessage(), null);
                return;
            case 3:
                result.error("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(exception));
                return;
            // Unknown types reply like type 3.
            default:
                result.error("UNEXPECTED_ERROR", "Unexpected error", Log.getStackTraceString(exception));
                return;
        }
    }
}
