/*
 * Hosts an ExoPlayer PlayerView inside a FrameLayout as a Flutter platform view and ties it to the
 * current ExoPlayerManager. On construction it finds the SurfaceView that PlayerView renders into
 * and forwards that surface's create and destroy events to the manager. It also hands the
 * SurfaceView and PlayerView to the manager and binds the player if one already exists. The
 * manager is fetched through the provider each time it is needed, so events after the plugin
 * detaches find null and are skipped; dispose undoes the registration and unbinds the player.
 */
package com.example.peekpro.exoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import io.flutter.plugin.platform.PlatformView;

import kotlin.jvm.functions.Function0;

/**
 * ExoPlayer SurfaceView PlatformView
 * 使用 SurfaceView 模式，支持 HDR 高动态范围视频渲染
 */
public final class ExoPlayerSurfacePlatformView implements PlatformView {
    private static final String TAG = "ExoPlayerSurfaceView";

    private final Context context;
    private final int viewId;
    private final FrameLayout container;
    private final PlayerView playerView;
    private SurfaceView videoSurfaceView;
    /**
     * Resolved on every use rather than once, because the plugin can create or drop the manager
     * while this view lives.
     */
    private final Function0<ExoPlayerManager> playerManagerProvider;
    private boolean surfaceReady = false;

    public ExoPlayerSurfacePlatformView(Context context, int viewId, Function0<ExoPlayerManager> playerManagerProvider) {
        this.context = context;
        this.viewId = viewId;
        this.playerManagerProvider = playerManagerProvider;

        // 创建容器
        this.container = new FrameLayout(context);

        // 创建 PlayerView（ExoPlayer 自带的视图组件，使用 SurfaceView 模式）
        this.playerView = new PlayerView(context);

        // 关闭 PlayerView 控制器
        this.playerView.setUseController(false);
        // 隐藏默认的缓冲进度条和 artwork
        this.playerView.setUseArtwork(false);
        this.playerView.setShowBuffering(0);

        // 画面拉伸填充容器
        this.playerView.setResizeMode(3);
        // 设置黑色背景
        this.playerView.setShutterBackgroundColor(0xFF000000);

        // 播放器重置时保留画面，触摸不隐藏控制器，保持屏幕常亮
        this.playerView.setKeepContentOnPlayerReset(true);
        this.playerView.setControllerHideOnTouch(false);
        // Keeps the screen on for as long as this view is shown, whether or not playback is
        // running.
        this.playerView.setKeepScreenOn(true);

        // 将 PlayerView 添加到容器
        container.addView(this.playerView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // 获取 PlayerView 内部的 SurfaceView
        this.videoSurfaceView = findSurfaceView(this.playerView);
        // The lookup gives null when PlayerView has no SurfaceView among its children; then no
        // surface callbacks are registered and setAnalysisSurfaceView below receives null.
        if (this.videoSurfaceView != null) {
            SurfaceHolder holder = this.videoSurfaceView.getHolder();
            if (holder != null) {
                // Added before the container is attached, so surfaceCreated fires later when
                // Flutter attaches it; each callback looks up the manager anew.
                holder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        surfaceReady = true;
                        Log.d(TAG, "Surface 已创建 (surfaceCreated)");
                        ExoPlayerManager manager = playerManagerProvider.invoke();
                        if (manager != null) manager.onSurfaceReady();
                    }
                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        Log.d(TAG, "Surface 已变化: " + width + "x" + height);
                    }
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        surfaceReady = false;
                        Log.d(TAG, "Surface 已销毁 (surfaceDestroyed)");
                        ExoPlayerManager manager = playerManagerProvider.invoke();
                        if (manager != null) manager.onSurfaceDestroyed();
                    }
                });
            }
        }

        // 连接到播放器（如果已有播放器实例）
        ExoPlayerManager manager = playerManagerProvider.invoke();
        // Order: the analysis SurfaceView is set, then the PlayerView is registered, then the
        // player is bound only if the manager has already created one; otherwise this view stays
        // unbound here.
        if (manager != null) {
            // 将 SurfaceView 设置为 manager 的分析 Surface
            manager.setAnalysisSurfaceView(this.videoSurfaceView);
            // 注册 PlayerView 到 manager
            manager.registerPlayerView(this.playerView);
            ExoPlayer player = manager.getPlayer();
            if (player != null) {
                this.playerView.setPlayer(player);
                Log.d(TAG, "PlayerView 已绑定到播放器 (HDR/杜比视界模式)");
            } else {
                Log.d(TAG, "PlayerView 已注册，但播放器尚未创建");
            }
        } else {
            Log.w(TAG, "警告: ExoPlayerManager 为 null，无法绑定 PlayerView");
        }

        Log.d(TAG, "ExoPlayer PlayerView 已创建 (SurfaceView 模式，支持 HDR)");
    }

    /**
     * 递归查找 PlayerView 内部的 SurfaceView
     */
    private SurfaceView findSurfaceView(android.view.View view) {
        // Searches depth-first over children in index order and returns the first SurfaceView
        // found, or null if there is none.
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                SurfaceView result = findSurfaceView(vg.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public void dispose() {
        Log.d(TAG, "ExoPlayer SurfaceView 已销毁");
        // 清除 analysisSurfaceView 引用
        ExoPlayerManager manager = this.playerManagerProvider.invoke();
        if (manager != null) {
            manager.setAnalysisSurfaceView(null);
        }
        // 注销 PlayerView
        ExoPlayerManager manager2 = this.playerManagerProvider.invoke();
        if (manager2 != null) {
            manager2.unregisterPlayerView(this.playerView);
        }
        // 断开与播放器的连接
        this.playerView.setPlayer(null);
    }

    @Override
    public View getView() {
        // Flutter embeds the container, not the PlayerView itself, which fills it through its
        // MATCH_PARENT layout.
        return container;
    }

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewAttached(View flutterView) {}

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewDetached() {}

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionLocked() {}

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionUnlocked() {}

}
