package app.php;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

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
                Intrinsics.checkNotNullParameter(str, "line");
                // Only standard-output lines mentioning an error are logged.
                if (StringsKt.contains((CharSequence) str, (CharSequence) "Error", false) || StringsKt.contains((CharSequence) str, (CharSequence) "error", false)) {
                    StringBuilder sb = new StringBuilder("[PHP:");
                    sb.append(this.streamId);
                    sb.append("] ");
                    sb.append(str);
                    Log.d("PhpPlugin", sb.toString());
                }
                break;
            default:
                String line = (String) obj;
                Intrinsics.checkNotNullParameter(line, "line");
                Log.e("PhpPlugin", "[PHP:" + this.streamId + " Error] " + line);
                break;
        }
        return Unit.INSTANCE;
    }
}
