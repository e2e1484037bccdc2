// Stand-in for androidx.media3's DefaultRenderersFactory: keeps its settings; nothing is decoded.
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    public boolean enableDecoderFallback;
    public int extensionRendererMode;

    /**
     * The context is ignored here, while media3's factory keeps it to build its renderers.
     */
    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        enableDecoderFallback = enable;
        return this;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int mode) {
        extensionRendererMode = mode;
        return this;
    }
}
