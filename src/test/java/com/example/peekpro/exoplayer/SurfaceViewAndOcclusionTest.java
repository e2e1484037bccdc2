/*
 * Checks the exoplayer_surface_view platform view and the person-occlusion analysis. The first
 * test creates the platform view from the engine's registry, walks its view tree to find the
 * PlayerView and SurfaceView, fires the surface callbacks and then disposes the view. The second
 * hands the manager a DeviceSurfaceView: its surface always reports valid and its drawing is a
 * white band over the left quarter of a black frame. It then checks that the rectangles reported
 * for that frame start at the left edge and span about a quarter of the width.
 */
package com.example.peekpro.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import io.flutter.plugin.platform.PlatformView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceViewAndOcclusionTest {

    /**
     * Depth-first search that returns the view itself, or else the first matching descendant in
     * child order, or null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void platformViewBindsThePlayerAndForwardsSurfaceCallbacks() throws Exception {
        try (PlayerHarness h = new PlayerHarness()) {
            h.serve("/v.m3u8", "application/vnd.apple.mpegurl", ExoPlayerPluginTest.VOD);
            h.play("/v.m3u8");
            assertTrue(h.until(x -> !x.named("ready").isEmpty()));
            // Looks up the factory by its registered view type and creates the view with id 7 and
            // no creation arguments.
            PlatformView platformView = h.engine.platformViewRegistry.factories
                    .get("plugins.peekpro/exoplayer_surface_view").create(h.activity, 7, null);
            PlayerView playerView = find(platformView.getView(), PlayerView.class);
            assertSame(h.manager().getPlayer(), playerView.getPlayer());
            // The embedded PlayerView shows no built-in controller.
            assertFalse(playerView.useController);

            SurfaceView surfaceView = find(platformView.getView(), SurfaceView.class);
            h.events.clear();
            // Robolectric's fake holder keeps the registered callbacks, so calling created and
            // then destroyed on each one imitates a surface appearing and going away.
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surfaceView.getHolder());
                callback.surfaceDestroyed(surfaceView.getHolder());
            }
            assertTrue("the manager cleared its occlusion state", h.until(x -> !x.named("personOcclusion").isEmpty()));

            platformView.dispose();
            // Disposing the platform view unbinds the player from its PlayerView.
            assertNull(playerView.getPlayer());
        }
    }

    /** A surface view with a live surface, showing a light figure on the left of a dark frame. */
    static final class DeviceSurfaceView extends SurfaceView {
        // A device's surface is valid while the view shows; Robolectric's is never valid.
        private final Surface surface = new Surface(new SurfaceTexture(false)) {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        DeviceSurfaceView(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            // Fills the frame black, then paints white from x 0 to a quarter of the width; with
            // the 320x180 layout used below, that is 0 to 80.
            canvas.drawColor(Color.BLACK);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, getWidth() / 4f, getHeight(), paint);
        }

        @Override
        public SurfaceHolder getHolder() {
            // Wraps Robolectric's holder so that callbacks still reach it, while getSurface
            // returns the always-valid surface and getSurfaceFrame returns the view's current
            // size; canvas locking returns null and the setters do nothing.
            SurfaceHolder fake = super.getHolder();
            return new SurfaceHolder() {
                public void addCallback(Callback callback) { fake.addCallback(callback); }
                public void removeCallback(Callback callback) { fake.removeCallback(callback); }
                public boolean isCreating() { return false; }
                public void setType(int type) { }
                public void setFixedSize(int width, int height) { }
                public void setSizeFromLayout() { }
                public void setFormat(int format) { }
                public void setKeepScreenOn(boolean screenOn) { }
                public Canvas lockCanvas() { return null; }
                public Canvas lockCanvas(Rect dirty) { return null; }
                public void unlockCanvasAndPost(Canvas canvas) { }
                public Rect getSurfaceFrame() { return new Rect(0, 0, getWidth(), getHeight()); }
                public Surface getSurface() { return surface; }
            };
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void personOcclusionSendsRectsFromFramesAndClearsOnDisable() throws Exception {
        try (PlayerHarness h = new PlayerHarness()) {
            h.serve("/v.m3u8", "application/vnd.apple.mpegurl", ExoPlayerPluginTest.VOD);
            h.play("/v.m3u8");
            // Waits for isPlaying before the analysis view is attached.
            assertTrue(h.until(x -> !x.named("isPlaying").isEmpty()));
            DeviceSurfaceView frame = new DeviceSurfaceView(h.activity);
            // The layout gives the view a non-zero width and height, needed for both the drawing
            // and the surface frame.
            frame.layout(0, 0, 320, 180);
            h.manager().setAnalysisSurfaceView(frame);
            // onSurfaceReady is called by hand because this view never goes through a real surface
            // creation; the events are then cleared so only occlusion events are counted.
            h.manager().onSurfaceReady();
            h.events.clear();

            // Enabling sends a personOcclusion event carrying enabled true and rectangles in
            // fractions of the frame.
            h.call("setPersonOcclusionEnabled", Map.of("enabled", true));
            assertTrue(h.until(x -> !x.named("personOcclusion").isEmpty()));
            Map<String, Object> event = h.named("personOcclusion").get(0);
            assertEquals(true, event.get("enabled"));
            List<Map<String, Double>> rects = (List<Map<String, Double>>) event.get("rects");
            assertFalse(rects.isEmpty());
            // Each rect starts at 0.0 and ends between 0.2 and 0.3, matching the white band: 80 of
            // 320 pixels gives 0.25.
            for (Map<String, Double> rect : rects) {
                assertEquals(0.0, rect.get("left"), 0.0);
                assertTrue(rect.get("right") > 0.2 && rect.get("right") < 0.3);
            }

            h.events.clear();
            // Disabling sends enabled false with an empty rects list.
            h.call("setPersonOcclusionEnabled", Map.of("enabled", false));
            assertTrue(h.until(x -> !x.named("personOcclusion").isEmpty()));
            assertEquals(false, h.named("personOcclusion").get(0).get("enabled"));
            assertTrue(((List<?>) h.named("personOcclusion").get(0).get("rects")).isEmpty());
        }
    }
}
