/*
 * Sends a fixed reply on a Flutter Result, chosen by replyType; ExtractArchiveTask posts type 0 on
 * the main thread, so Dart gets true.
 */
package app.php;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ResultReplyTask implements Runnable {
    public final Result result;
    public final int replyType;

    public ResultReplyTask(Result result, int replyType) {
        this.replyType = replyType;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int type = replyType;
        Result result = this.result;
        switch (type) {
            case 0:
                result.success(true);
                return;
            // Type 1 tells Dart the method has no handler.
            case 1:
                result.notImplemented();
                return;
            case 2:
                result.success(MapsKt.mapOf(new Pair("success", true)));
                return;
            case 3:
                // Type 3 is an INVALID_INPUT error without details.
                result.error("INVALID_INPUT", "API URL 或代码不能为空", null);
                return;
            case 4:
                // Types 4 and 5 both reply with null.
                result.success(null);
                return;
            case 5:
                result.success(null);
                return;
            case 6:
                result.success(new HashMap());
                return;
            case 7:
                result.success(new HashMap());
                return;
            // Unknown types reply like types 6 and 7, with an empty map.
            default:
                result.success(new HashMap());
                return;
        }
    }
}
