/*
 * Turns a caught Throwable into a Flutter error reply. Kind 0 sends code JAR_ERROR with the
 * message and the full stack trace as details. Every other kind sends secure_startup_post_failed
 * with the message alone and no details.
 */
package app.php;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableReplyTask implements Runnable {

    public final Throwable error;

    public final Result callback;

    public final int kind;

    public ThrowableReplyTask(Result result, Throwable th, int i) {
        this.kind = i;
        this.callback = result;
        this.error = th;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Falls back to the simple class name, for example NullPointerException, so Dart
                // always gets a non-null message.
                String message = this.error.getMessage();
                if (message == null) {
                    message = this.error.getClass().getSimpleName();
                }
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                this.error.printStackTrace(printWriter);
                printWriter.flush();
                String stackTrace = stringWriter.toString();
                this.callback.error("JAR_ERROR", message, stackTrace);
                break;
            default:
                this.callback.error("secure_startup_post_failed", this.error.getMessage(), null);
                break;
        }
    }
}
