/*
 * Bridges Flutter to a single ExoPlayerManager. Attaching to the engine creates the manager,
 * registers a factory for the video surface view, and opens a method channel for commands plus an
 * event channel whose stream handler comes from the manager. Each method call is decoded into
 * typed arguments, with defaults for missing ones, forwarded to the manager, and completed once.
 * Detaching clears both channel handlers before it disposes and drops the manager, so
 * getPlayerManager returns null from then on.
 */
package com.example.peekpro.exoplayer;

import android.content.Context;
import android.net.TrafficStats;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Objects;

/**
 * ExoPlayer 播放器插件
 */
public final class ExoPlayerPlugin implements FlutterPlugin {

    private ExoPlayerManager playerManager;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;

    /**
     * Used by SwitchingProvider so platform views read the manager at the moment they need it;
     * returns null before attach and after detach.
     */
    public static ExoPlayerManager getPlayerManager(ExoPlayerPlugin plugin) {
        return plugin.playerManager;
    }
    
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context appContext = binding.getApplicationContext();
        // Created first because the surface factory's provider (selector 1 resolves to
        // getPlayerManager on this plugin) and the event stream handler both read it.
        playerManager = new ExoPlayerManager(appContext);
        
        // 注册 PlatformView
        binding.getPlatformViewRegistry()
                .registerViewFactory(
                        "plugins.peekpro/exoplayer_surface_view",
                        new ExoPlayerSurfaceViewFactory(new SwitchingProvider(this, 1))
                );

        // 初始化方法通道
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "plugins.peekpro/exoplayer");
        // The static handler reads playerManager again on every call instead of capturing it here.
        methodChannel.setMethodCallHandler((call, result) -> handleMethodCallInternal(this, call, result));
        
        // 初始化事件通道
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "plugins.peekpro/exoplayer_events");
        eventChannel.setStreamHandler(Objects.requireNonNull(playerManager).getEventStreamHandler());
    }
    
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Handlers are cleared before the manager is disposed, so no new command or subscription
        // reaches a manager that is being torn down.
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        
        if (playerManager != null) {
            playerManager.dispose();
            playerManager = null;
        }
    }
    
    /**
     * 处理方法调用
     */
    private static void handleMethodCallInternal(
            ExoPlayerPlugin plugin,
            MethodCall call,
            MethodChannel.Result result
    ) {
        String method = call.method;
        
        // 流量监控方法不需要 playerManager
        if ("getTrafficBytes".equals(method)) {
            // Answered before the manager check, so it works with no player. The value is the
            // device-wide received-byte count from TrafficStats, not this player's traffic, and it
            // is UNSUPPORTED (-1) where the device lacks the counter.
            long bytes = android.net.TrafficStats.getTotalRxBytes();
            result.success(bytes);
            return;
        }
        
        // With no manager, every other call, including an unknown or null method name, gets
        // NO_PLAYER instead of notImplemented.
        if (plugin.playerManager == null) {
            result.error("NO_PLAYER", "播放器未初始化", null);
            return;
        }

        if (method == null) {
            result.notImplemented();
            return;
        }
        
        switch (method) {
            case "initialize":
                String url = call.argument("url");
                Map<String, String> headers = call.argument("headers");
                // Missing headers become an empty map, so the manager never receives null.
                if (headers == null) {
                    headers = java.util.Collections.emptyMap();
                }
                Boolean autoPlay = call.argument("autoPlay");
                Boolean allowInsecureSSL = call.argument("allowInsecureSSL");
                Boolean expandBuffer = call.argument("expandBuffer");
                Boolean isLive = call.argument("isLive");
                
                if (url == null || url.isEmpty()) {
                    result.error("INVALID_URL", "URL 不能为空", null);
                    return;
                }
                
                // Defaults: autoPlay true; allowInsecureSSL, expandBuffer and isLive false. For
                // example, a call carrying only url starts playing at once as a non-live source.
                plugin.playerManager.initialize(
                    url,
                    headers,
                    autoPlay != null ? autoPlay : true,
                    allowInsecureSSL != null ? allowInsecureSSL : false,
                    expandBuffer != null ? expandBuffer : false,
                    isLive != null ? isLive : false
                );
                result.success(null);
                break;
                
            case "play":
                plugin.playerManager.play();
                result.success(null);
                break;
                
            case "pause":
                plugin.playerManager.pause();
                result.success(null);
                break;
                
            case "stop":
                plugin.playerManager.stop();
                result.success(null);
                break;
                
            // The manager is disposed but the field stays set, so later calls on this channel
            // still reach the same ExoPlayerManager rather than returning NO_PLAYER.
            case "dispose":
                plugin.playerManager.dispose();
                result.success(null);
                break;
                
            case "seekTo":
                // Read as Number because the standard codec delivers small Dart ints as Integer
                // and large ones as Long; longValue accepts both, and a missing position seeks to
                // 0.
                Number position = call.argument("position");
                plugin.playerManager.seekTo(position != null ? position.longValue() : 0);
                result.success(null);
                break;
            
            // The braces give enabled its own scope; without them, the cases that declare enabled
            // would collide in the shared switch scope.
            case "setDanmakuModeEnabled": {
                Boolean enabled = call.argument("enabled");
                plugin.playerManager.setDanmakuModeEnabled(enabled != null ? enabled : false);
                result.success(null);
                break;
            }
            case "setPersonOcclusionEnabled": {
                Boolean enabled = call.argument("enabled");
                plugin.playerManager.setPersonOcclusionEnabled(enabled != null ? enabled : false);
                result.success(null);
                break;
            }
                
            case "setVolume":
                Double volume = call.argument("volume");
                // A missing volume means 1.0f; the Dart double is narrowed to float.
                plugin.playerManager.setVolume(volume != null ? volume.floatValue() : 1.0f);
                result.success(null);
                break;
            
            case "setVideoEnabled":
                Boolean enabled = call.argument("enabled");
                // Unlike the other toggles, a missing enabled defaults to true here.
                plugin.playerManager.setVideoEnabled(enabled != null ? enabled : true);
                result.success(null);
                break;
                
            case "setPlaybackSpeed":
                Double speed = call.argument("speed");
                plugin.playerManager.setPlaybackSpeed(speed != null ? speed.floatValue() : 1.0f);
                result.success(null);
                break;
                
            case "getVideoTracks":
                result.success(plugin.playerManager.getVideoTracks());
                break;
                
            case "getAudioTracks":
                result.success(plugin.playerManager.getAudioTracks());
                break;
                
            case "getSubtitleTracks":
                result.success(plugin.playerManager.getSubtitleTracks());
                break;
                
            case "setVideoTrack":
                Integer videoIndex = call.argument("index");
                // A missing index becomes 0, as in the other two track setters.
                plugin.playerManager.setVideoTrack(videoIndex != null ? videoIndex : 0);
                result.success(null);
                break;
                
            case "setAudioTrack":
                Integer audioIndex = call.argument("index");
                plugin.playerManager.setAudioTrack(audioIndex != null ? audioIndex : 0);
                result.success(null);
                break;
                
            case "setSubtitleTrack":
                Integer subtitleIndex = call.argument("index");
                plugin.playerManager.setSubtitleTrack(subtitleIndex != null ? subtitleIndex : 0);
                result.success(null);
                break;
                
            case "disableSubtitle":
                // Sends the same request as setSubtitleTrack with index 0, which is also what that
                // method sends when index is absent.
                plugin.playerManager.setSubtitleTrack(0);
                result.success(null);
                break;
                
            case "addSubtitle":
                String subtitleUrl = call.argument("url");
                String mimeType = call.argument("mimeType");
                String label = call.argument("label");
                String language = call.argument("language");
                
                // Only the URL is required; a null mimeType is passed through unchanged.
                if (subtitleUrl == null || subtitleUrl.isEmpty()) {
                    result.error("INVALID_URL", "字幕 URL 不能为空", null);
                    return;
                }
                
                plugin.playerManager.addExternalSubtitle(
                    subtitleUrl,
                    mimeType,
                    label != null ? label : "外挂字幕",
                    language != null ? language : "und"
                );
                result.success(null);
                break;
            
            case "setSubtitleStyle":
                // Each style value has its own default: font size 1.0, weight 5, stroke width 2.0,
                // both paddings 0 and background opacity 0. For example, a call carrying only
                // fontSize 1.2 forwards (1.2, 5, 2.0, 0, 0, 0.0).
                Double fontSizeD = call.argument("fontSize");
                float fontSize = fontSizeD != null ? fontSizeD.floatValue() : 1.0f;
                Integer fontWeight = call.argument("fontWeight");
                int wght = fontWeight != null ? fontWeight : 5;
                Double strokeWidthD = call.argument("strokeWidth");
                float strokeWidth = strokeWidthD != null ? strokeWidthD.floatValue() : 2.0f;
                Integer paddingHollg = call.argument("paddingH");
                int paddingH = paddingHollg != null ? paddingHollg : 0;
                Integer paddingBollg = call.argument("paddingB");
                int paddingB = paddingBollg != null ? paddingBollg : 0;
                Double bgOpacityD = call.argument("bgOpacity");
                float bgOpacity = bgOpacityD != null ? bgOpacityD.floatValue() : 0.0f;
                
                plugin.playerManager.setSubtitleStyle(fontSize, wght, strokeWidth, paddingH, paddingB, bgOpacity);
                result.success(null);
                break;
                
            case "getState":
                result.success(plugin.playerManager.getCurrentState());
                break;
            
            default:
                result.notImplemented();
                break;
        }
    }

}
