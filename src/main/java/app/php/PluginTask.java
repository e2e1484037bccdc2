package app.php;

import shared.FontProviderLookup;
import shared.LoadCallback;
import shared.ReaderUtils;

import collections.Maps;

import android.media.AudioTrack;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.c0_2;
import androidx.fragment.app.f_2;
import androidx.media3.common.Format;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeyRequestInfo;

import bridge.ChannelOwner;
import channel.CallResult;
import com.example.peekpro.MainActivity;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.peekpro.thunder.ThunderPlugin;
import core.KeyValue;
import emoji.FontLoader;
import emojidata.FontMetadataLoader;
import emojidata.LoadTask;
import emojidata.MetadataLoader;
import fonts.ProviderEntry;
import helpers.LogUtil;
import messaging.Call;
import messaging.Channel;
import messaging.ResultSink;
import runtime.Checks;
import text.Encodings;
import text.StringOps;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

/**
 * Runnable that performs one of several deferred actions, selected by {@code kind}.
 */
public final class PluginTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object extra;

    public PluginTask(int kind, Object target, Object arg, Object extra) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CallHandler.handle((Call) target, (CallHandler) arg, (CallResult) extra);
                break;
            case 1:
                // Runs a PHP snippet with "php -r" and replies with its combined output.
                PhpPlugin plugin = (PhpPlugin) target;
                String script = (String) arg;
                CallResult result = (CallResult) extra;
                Map map;
                if (!plugin.isInstalled()) {
                    map = Maps.of(new KeyValue("textOutputOrError", "Error: PHP 未安装"));
                } else {
                    try {
                        ProcessBuilder processBuilderDirectory = new ProcessBuilder(plugin.getPhpBinary(), "-r", script).directory(new File(plugin.getPhpDir()));
                        Map<String, String> mapEnvironment = processBuilderDirectory.environment();
                        Set<Map.Entry<String, String>> setEntrySet = plugin.getEnvironment().entrySet();
                        for (Map.Entry<String, String> entry : setEntrySet) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            Checks.notNull(mapEnvironment);
                            mapEnvironment.put(key, value);
                        }
                        Process processStart = processBuilderDirectory.start();
                        InputStream inputStream = processStart.getInputStream();
                        Checks.notNullResult(inputStream, "getInputStream(...)");
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Encodings.DEFAULT);
                        int i = 8192;
                        String output = ReaderUtils.readAll(new BufferedReader(inputStreamReader, i));
                        InputStream errorStream = processStart.getErrorStream();
                        Checks.notNullResult(errorStream, "getErrorStream(...)");
                        InputStreamReader inputStreamReader2 = new InputStreamReader(errorStream, Encodings.DEFAULT);
                        String errorOutput = ReaderUtils.readAll(new BufferedReader(inputStreamReader2, i));
                        processStart.waitFor();
                        String trimmed = StringOps.trim(output + errorOutput).toString();
                        map = Maps.of(new KeyValue("textOutputOrError", trimmed));
                    } catch (Exception e) {
                        String str = LogUtil.concat("Error: ", e.getMessage());
                        map = Maps.of(new KeyValue("textOutputOrError", str));
                    }
                }
                plugin.mainHandler.post(new MapReplyTask(result, map, 0));
                break;
            case 2:
                MainActivity.decodeImageToPng((MainActivity) target, (byte[]) arg, (CallResult) extra);
                break;
            case 3:
                ThunderPlugin.handleRequest((ThunderPlugin) target, (String) arg, (ResultSink) extra);
                break;
            case 4:
                ChannelOwner owner = (ChannelOwner) target;
                String method = (String) arg;
                Object obj = extra;
                Channel channel = owner.channel;
                if (channel != null) {
                    channel.invoke(method, obj, null);
                }
                break;
            case 5:
                FontLoader loader = (FontLoader) target;
                LoadCallback callback = (LoadCallback) arg;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) extra;
                try {
                    ProviderEntry providerEntry = FontProviderLookup.find(loader.context);
                    if (providerEntry == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontMetadataLoader metadataLoader = (FontMetadataLoader) ((MetadataLoader) providerEntry.loader);
                    synchronized (metadataLoader.lock) {
                        metadataLoader.executor = threadPoolExecutor;
                    }
                    ((MetadataLoader) providerEntry.loader).load(new LoadTask(callback, threadPoolExecutor));
                } catch (Throwable th) {
                    callback.onFailed(th);
                    threadPoolExecutor.shutdown();
                }
                break;
            case 6:
                ViewGroup viewGroup = (ViewGroup) target;
                View view = (View) arg;
                f_2 controller = (f_2) extra;
                Checks.notNullArgument(viewGroup, "$container");
                Checks.notNullArgument(controller, "this$0");
                viewGroup.endViewTransition(view);
                ((c0_2) controller.c.a).c(controller);
                break;
            case 7:
                Util.c((ListenableFuture) target, (SettableFuture) arg, (AsyncFunction) extra);
                break;
            case 8:
                Util.a((SettableFuture) target, (Runnable) arg, extra);
                break;
            case 9:
                AudioRendererEventListener.EventDispatcher.i((AudioRendererEventListener.EventDispatcher) target,
                        (Format) arg, (DecoderReuseEvaluation) extra);
                break;
            case 10:
                AudioTrackAudioOutput.a((AudioTrack) target, (Handler) arg, (ListenerSet) extra);
                break;
            case 11:
                DrmSessionEventListener.EventDispatcher.d((DrmSessionEventListener.EventDispatcher) target,
                        (DrmSessionEventListener) arg, (Exception) extra);
                break;
            case 12:
                DrmSessionEventListener.EventDispatcher eventDispatcher = (DrmSessionEventListener.EventDispatcher) target;
                DrmSessionEventListener.EventDispatcher.f(eventDispatcher, (DrmSessionEventListener) arg, (KeyRequestInfo) extra);
                break;
            default:
                ExternalParser.c((ExternalParser) target, (InputStream) arg, (Metadata) extra);
                break;
        }
    }
}
