/*
 * Builds a new ExoPlayerSurfacePlatformView for each Flutter request, all sharing one manager
 * provider. The viewId is passed through, while the creation args decoded with
 * StandardMessageCodec are ignored.
 */
package com.example.peekpro.exoplayer;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import kotlin.jvm.functions.Function0;

/**
 * ExoPlayer SurfaceView PlatformView Factory
 */
public final class ExoPlayerSurfaceViewFactory extends PlatformViewFactory {

    private final Function0<ExoPlayerManager> playerManagerProvider;

    public ExoPlayerSurfaceViewFactory(Function0<ExoPlayerManager> playerManagerProvider) {
        super(StandardMessageCodec.INSTANCE);
        this.playerManagerProvider = playerManagerProvider;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new ExoPlayerSurfacePlatformView(context, viewId, playerManagerProvider);
    }
}
