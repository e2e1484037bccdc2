package app.php;

import android.util.Log;

import helpers.LogUtil;
import runtime.Checks;
import text.StringOps;

import kotlin.jvm.functions.Function1;

public final class ProcessOutputLogger implements Function1 {

    public final int kind;
    public final int streamId;

    public ProcessOutputLogger(int i, int i2) {
        this.kind = i2;
        this.streamId = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                Checks.notNullArgument(str, "line");
                // Only standard-output lines mentioning an error are logged.
                if (StringOps.contains(str, "Error", false) || StringOps.contains(str, "error", false)) {
                    StringBuilder sb = new StringBuilder("[PHP:");
                    sb.append(this.streamId);
                    sb.append("] ");
                    sb.append(str);
                    Log.d("PhpPlugin", sb.toString());
                }
                break;
            default:
                String line = (String) obj;
                Checks.notNullArgument(line, "line");
                LogUtil.logAppend(new StringBuilder("[PHP:").append(this.streamId).append(" Error] "), line, "PhpPlugin");
                break;
        }
        return core.Done.INSTANCE;
    }
}
