/*
 * Runnable that completes a Flutter Result with the stored map as its success value. A Result
 * accepts only one reply, so each task must run once.
 */
package app.php;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

public final class MapReplyTask implements Runnable {

    public final int kind;
    public final Result callback;
    public final Map value;

    public MapReplyTask(Result result, Map value, int kind) {
        this.kind = kind;
        this.callback = result;
        this.value = value;
    }

    @Override
    public final void run() {
        callback.success(value);
    }
}
