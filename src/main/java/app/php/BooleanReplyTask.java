package app.php;

import channel.CallResult;

public final class BooleanReplyTask implements Runnable {

    public final int kind;
    public final boolean value;
    public final CallResult callback;

    public BooleanReplyTask(CallResult result, boolean z, int i) {
        this.kind = i;
        this.callback = result;
        this.value = z;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CallResult result0 = callback;
                Boolean boxed0 = value;
                result0.success(boxed0);
                break;
            default:
                CallResult result = callback;
                Boolean boxed = value;
                result.success(boxed);
                break;
        }
    }
}
