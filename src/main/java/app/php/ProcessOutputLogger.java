/*
 * Logs lines from a PHP process, tagging each one with streamId so that output from several
 * processes can be told apart. Kind 0 logs a standard-output line at debug level only when it
 * contains "Error" or "error". Any other kind logs every line at error level.
 */
package app.php;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProcessOutputLogger implements Function1 {

    public final int kind;
    public final int streamId;

    /**
     * Note the argument order: streamId comes first and kind second.
     */
    public ProcessOutputLogger(int i, int i2) {
        this.kind = i2;
        this.streamId = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                // Only standard-output lines mentioning an error are logged.
                if (str.contains("Error") || str.contains("error")) {
                    StringBuilder sb = new StringBuilder("[PHP:");
                    sb.append(this.streamId);
                    sb.append("] ");
                    sb.append(str);
                    Log.d("PhpPlugin", sb.toString());
                }
                break;
            default:
                String line = (String) obj;
                Log.e("PhpPlugin", "[PHP:" + this.streamId + " Error] " + line);
                break;
        }
        return Unit.INSTANCE;
    }
}
