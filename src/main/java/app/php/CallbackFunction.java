package app.php;

import pigeon.MessageSender;

import shared.ValueLists;

import collections.BaseCollection;
import collections.Maps;

import android.app.Activity;
import android.util.Log;

import callbacks.KindCallback;
import chatbottom.KeyboardHeightApi;
import chatbottom.PendingCall;
import com.example.peekpro.exoplayer.ExoPlayerManager;
import core.Done;
import core.KeyValue;
import helpers.LogUtil;
import jobs.JobHandle;
import jobs.JobParent;
import keyboard.HeightWatcher;
import messaging.Channel;
import messaging.Codec;
import music.MusicNotificationPlugin;
import progress.ProgressRunnable;
import replies.ReplyAdapter;
import runtime.Checks;
import vision.DetectionResult;
import volume.VolumePlugin;

import kotlin.jvm.functions.Function1;

public final class CallbackFunction implements Function1 {

    public final int kind;
    public final Object owner;

    public CallbackFunction(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                PhpPlugin plugin = (PhpPlugin) this.owner;
                int progress = (Integer) obj;
                plugin.mainHandler.post(new ProgressRunnable(plugin, progress, 1));
                break;
            case 1:
                // Maps download progress into the 5..70 range of the overall install progress.
                ((CallbackFunction) this.owner).invoke((int) (((Integer) obj).intValue() * 0.65) + 5);
                break;
            case 2:
                MusicNotificationPlugin notificationPlugin = (MusicNotificationPlugin) this.owner;
                Long position = (Long) obj;
                long positionMs = position.longValue();
                Log.d("MusicNotificationPlugin", "onSeekCallback triggered, position=" + positionMs + " ms");
                try {
                    Channel channel = notificationPlugin.channel;
                    if (channel == null) {
                        Checks.uninitialized("channel");
                        throw null;
                    }
                    channel.invoke("onSeek", Maps.of(new KeyValue("position", position)), null);
                } catch (Exception e) {
                    LogUtil.logMessage("Error invoking onSeek: ", e.getMessage(), "MusicNotificationPlugin");
                }
                break;
            case 3:
                BaseCollection collection = (BaseCollection) this.owner;
                return obj == collection ? "(this Collection)" : String.valueOf(obj);
            case 4:
                HeightWatcher watcher = (HeightWatcher) this.owner;
                float height = ((Float) obj).floatValue();
                KeyboardHeightApi api = (KeyboardHeightApi) watcher.api;
                KindCallback replyCallback = new KindCallback(7);
                new MessageSender(api.messenger, "dev.flutter.pigeon.chat_bottom_container.FSAChatBottomContainerFlutterApi.keyboardHeight", (Codec) KeyboardHeightApi.codec.getValue(), null, 3).send(ValueLists.wrap(height), new ReplyAdapter(replyCallback));
                break;
            case 5:
                return ExoPlayerManager.sendPersonOcclusionRects((ExoPlayerManager) this.owner, (DetectionResult) obj);
            case 6:
                VolumePlugin volumePlugin = (VolumePlugin) this.owner;
                int stream = ((Integer) obj).intValue();
                Activity activity = volumePlugin.activity;
                if (activity != null) {
                    activity.setVolumeControlStream(stream);
                }
                break;
            case 7:
                PendingCall pending = (PendingCall) this.owner;
                Checks.notNullArgument(obj, "it");
                return pending.invoke();
            default:
                JobHandle job = (JobHandle) this.owner;
                Throwable th = (Throwable) obj;
                job.finish(null);
                break;
        }
        return Done.INSTANCE;
    }

    public CallbackFunction(JobHandle job, JobParent parent) {
        this.kind = 8;
        this.owner = job;
    }
}
