/*
 * Starts MainActivity under Robolectric, then calls one method on each of several platform
 * channels through its engine's DartExecutor. Each reply is printed as AppHarness.await returns
 * it. Nothing is asserted, so the run fails only if setup or a call throws.
 */
package example;

import com.example.peekpro.AppHarness;
import com.example.peekpro.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity launched under Robolectric, with this class playing the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Takes the result from AppHarness.await and prints the channel, the method and that result on
     * one line.
     */
    private static void show(String channel, String method, DartExecutor.Reply reply) {
        System.out.println(channel + " " + method + " -> " + AppHarness.await(reply));
    }

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so the engine and the
        // handlers it registers exist before the first call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        show("live_photo_maker", "getPlatformVersion", dart.invokeMethod("live_photo_maker", "getPlatformVersion", null));
        // executeCode is the only call with arguments: a map whose code key holds the source text.
        show("com.peekpro/app", "executeCode", dart.invokeMethod("com.peekpro/app", "executeCode", Map.of("code", "print('hello from python')")));
        show("com.peekpro/app", "getProxyPort", dart.invokeMethod("com.peekpro/app", "getProxyPort", null));
        show("com.peekpro/app", "bgap", dart.invokeMethod("com.peekpro/app", "bgap", null));
        show("com.peekpro/php", "getVersion", dart.invokeMethod("com.peekpro/php", "getVersion", null));
        show("com.peekpro/incoming", "ready", dart.invokeMethod("com.peekpro/incoming", "ready", null));
    }
}
