package app.php;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

// Type 0 reports extraction progress; the other types forward decoder events of a dispatcher.
public final class EventDispatchTask implements Runnable {
    public final int eventType;
    public final Object target;
    public final String requestId;
    public final long completed;
    public final long total;

    /**
     * target must match eventType: ArchiveExtractPlugin for 0, an audio dispatcher for 1, a video
     * dispatcher otherwise. A mismatch throws ClassCastException.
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
                MethodChannel methodChannel = ((ArchiveExtractPlugin) owner).channel;
                // Channel calls must run on the main thread, which is why callers post this task
                // through mainHandler. The null callback means any reply from Dart is ignored.
                methodChannel.invokeMethod("onExtractProgress", MapsKt.mapOf(new Pair("requestId", requestId), new Pair("completed", Long.valueOf(completedValue)), new Pair("total", Long.valueOf(totalValue))), null);
                return;
            case 1:
                AudioRendererEventListener.EventDispatcher eventDispatcher = (AudioRendererEventListener.EventDispatcher) owner;
                // For types other than 0, requestId, completed and total carry the dispatcher
                // call's arguments unchanged.
                AudioRendererEventListener.EventDispatcher.m(eventDispatcher, requestId, completedValue, totalValue);
                return;
            default:
                VideoRendererEventListener.EventDispatcher eventDispatcher2 = (VideoRendererEventListener.EventDispatcher) owner;
                VideoRendererEventListener.EventDispatcher.a(eventDispatcher2, requestId, completedValue, totalValue);
                return;
        }
    }
}
