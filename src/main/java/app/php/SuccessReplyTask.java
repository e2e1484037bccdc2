/*
 * Passes a stored value of any type to a Flutter Result's success() when run, so that a reply can
 * be handed to another thread; every kind behaves the same way.
 */
package app.php;

import io.flutter.plugin.common.MethodChannel.Result;

public final class SuccessReplyTask implements Runnable {

    public final int kind;
    public final Result callback;
    public final Object value;

    public SuccessReplyTask(Result result, Object obj, int i) {
        this.kind = i;
        this.callback = result;
        this.value = obj;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.success(value);
                break;
            case 1:
                callback.success(value);
                break;
            default:
                callback.success(value);
                break;
        }
    }
}
