/*
 * Adds LivePhotoMakerPlugin to a new FlutterEngine and checks its replies on the live_photo_maker
 * channel. The version is a fixed string, both conversion methods answer "Android no support", and
 * any other name is not implemented. After destroy even the version call is not implemented, which
 * shows the handler is dropped.
 */
package livephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePhotoMakerPluginTest {
    @Test
    public void answersEachMethodOnItsChannel() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.getPlugins().add(new LivePhotoMakerPlugin());
        DartExecutor dart = engine.getDartExecutor();

        assertEquals("Android 15", dart.invokeMethod("live_photo_maker", "getPlatformVersion", null).value);
        assertEquals("Android no support", dart.invokeMethod("live_photo_maker", "image_to_mov", null).value);
        assertEquals("Android no support", dart.invokeMethod("live_photo_maker", "create_live_photo", null).value);
        assertTrue(dart.invokeMethod("live_photo_maker", "other", null).notImplemented);

        // The DartExecutor taken before destroy is reused, so the last call reaches the same
        // channel with no handler left.
        engine.destroy();
        assertTrue(dart.invokeMethod("live_photo_maker", "getPlatformVersion", null).notImplemented);
    }
}
