// Stand-in for the Flutter embedding's MessageCodec. Messages stay in-process as Java objects.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
