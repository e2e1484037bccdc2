// Stand-in for the app's Thunder download plugin, whose download engine no registry serves and
// which is not in this repo: it answers every request with an error saying the engine is absent.
package com.peekpro.thunder;

import io.flutter.plugin.common.MethodChannel;

public final class ThunderPlugin {
    public static void handleRequest(ThunderPlugin plugin, String request, MethodChannel.Result sink) {
        sink.error("ENGINE_UNAVAILABLE", "Thunder download engine is not available: " + request, null);
    }
}
