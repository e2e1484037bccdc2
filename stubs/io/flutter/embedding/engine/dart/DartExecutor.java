// Stand-in for the Flutter embedding's DartExecutor. The Dart side of the app is not in this repo,
// so this messenger plays it in-process: a test or the start example calls a method on a channel
// and reads the reply, sees what native code invoked on a channel, and listens on an event channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * send only records the call and never answers its callback, so native code that waits for a
 * result from the Dart side gets none, where a real engine delivers the Dart reply. Handlers are
 * kept as plain objects by channel name rather than as byte-message handlers. invokeMethod, listen
 * and cancel run the handler at once on the caller's thread, with no encoding and no hop to the
 * platform thread.
 */
public final class DartExecutor implements BinaryMessenger {
    /** What native code answered to a call from the Dart side. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply yet)";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return String.valueOf(value);
        }
    }

    private final Map<String, Object> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call, MethodChannel.Result callback) {
        received.computeIfAbsent(channel, k -> Collections.synchronizedList(new ArrayList<>())).add(call);
    }

    /** The Dart side calls a method on a channel; a channel with no handler answers notImplemented. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        Object handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
        } else {
            reply.notImplemented();
        }
        return reply;
    }

    /** The calls native code made to the Dart side on a channel, oldest first. */
    public synchronized List<MethodCall> invocations(String channel) {
        return received.computeIfAbsent(channel, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** The Dart side listens on an event channel; events (and errors, as Replies) land in the list. */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = (EventChannel.StreamHandler) handlers.get(channel);
        }
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                Reply error = new Reply();
                error.error(code, message, details);
                events.add(error);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = (EventChannel.StreamHandler) handlers.get(channel);
        }
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
