/*
 * Delivers one boolean answer to a Flutter method call: the constructor stores the Result and the
 * value, and run() boxes the value and passes it to success(). Every kind replies the same way.
 */
package app.php;

import io.flutter.plugin.common.MethodChannel.Result;

public final class BooleanReplyTask implements Runnable {

    public final int kind;
    public final boolean value;
    public final Result callback;

    public BooleanReplyTask(Result result, boolean z, int i) {
        this.kind = i;
        this.callback = result;
        this.value = z;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Result result0 = callback;
                Boolean boxed0 = value;
                result0.success(boxed0);
                break;
            default:
                Result result = callback;
                Boolean boxed = value;
                result.success(boxed);
                break;
        }
    }
}
