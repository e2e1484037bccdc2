// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter host is not served by any
// registry). Messages stay in-process: channels register their handlers here, and the Dart side is
// played by DartExecutor, which implements this interface.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers a MethodCallHandler or StreamHandler for a channel; null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** A call from native code to the Dart side of a channel. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
