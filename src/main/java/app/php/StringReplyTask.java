/*
 * Runnable that completes a Flutter Result with the stored string; PhpPlugin posts it to
 * mainHandler, so the server URL reaches Dart on the main thread.
 */
package app.php;

import io.flutter.plugin.common.MethodChannel.Result;

public final class StringReplyTask implements Runnable {

    public final int kind;
    public final Result callback;
    public final String value;

    public StringReplyTask(Result result, String value, int kind) {
        this.kind = kind;
        this.callback = result;
        this.value = value;
    }

    @Override
    public final void run() {
        callback.success(value);
    }
}
