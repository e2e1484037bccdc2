package app.php;

import io.flutter.plugin.common.MethodChannel.Result;

public final class StringReplyTask implements Runnable {

    public final int kind;
    public final Result callback;
    public final String value;

    public StringReplyTask(Result result, String str, int i) {
        this.kind = i;
        this.callback = result;
        this.value = str;
    }

    @Override
    public final void run() {
        callback.success(value);
    }
}
