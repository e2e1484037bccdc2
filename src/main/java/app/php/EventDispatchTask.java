/*
 * Holds one progress snapshot and, when run on the main thread, sends it to Dart; ProgressTracker
 * creates it and posts it through the plugin's handler.
 */
package app.php;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

// Type 0 reports extraction progress.
public final class EventDispatchTask implements Runnable {
    public final int eventType;
    public final Object target;
    public final String requestId;
    public final long completed;
    public final long total;

    /**
     * target is the ArchiveExtractPlugin for eventType 0.
     */
    public EventDispatchTask(Object target, String requestId, long completed, long total, int eventType) {
        this.eventType = eventType;
        this.target = target;
        this.requestId = requestId;
        this.completed = completed;
        this.total = total;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int type = eventType;
        long completedValue = completed;
        long totalValue = total;
        Object owner = target;
        switch (type) {
            case 0:
                // Uses the channel set in onAttachedToEngine.
                MethodChannel methodChannel = ((ArchiveExtractPlugin) owner).channel;
                // Dart receives onExtractProgress with requestId, completed and total; the null
                // callback means no reply is awaited.
                methodChannel.invokeMethod("onExtractProgress", MapsKt.mapOf(new Pair("requestId", requestId), new Pair("completed", Long.valueOf(completedValue)), new Pair("total", Long.valueOf(totalValue))), null);
                return;
            // Other types are ignored.
            default:
                return;
        }
    }
}
