package livephoto;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.os.Build;

/** LivePhotoMakerPlugin */
public class LivePhotoMakerPlugin implements FlutterPlugin, MethodCallHandler {
  /// The MethodChannel used for communication between Flutter and native Android.
  ///
  /// The handler is registered when the plugin is attached to the Flutter Engine
  /// and cleared when it is detached.
  public MethodChannel channel;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one the Dart side uses, or no calls arrive here.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "live_photo_maker");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // A method not listed falls through to notImplemented, which the Dart caller sees as a
    // MissingPluginException.
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("image_to_mov")) {
      // Both live photo methods succeed with a fixed message instead of an error, so callers must
      // check the returned string.
      result.success("Android no support");
    } else if (call.method.equals("create_live_photo")) {
      result.success("Android no support");
    }
    else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }
}
