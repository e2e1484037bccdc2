/*
 * Function0 whose selector decides how source is read on each invoke. 0 returns
 * resolveSubtitleTypeface of an ExoPlayerManager, any other value returns the plugin's current
 * manager; a source that does not match the selector throws ClassCastException.
 */
package com.example.peekpro.exoplayer;

import kotlin.jvm.functions.Function0;

public final class SwitchingProvider implements Function0 {

    public final /* synthetic */ int selector;
    public final /* synthetic */ Object source;

    public /* synthetic */ SwitchingProvider(Object source, int selector) {
        this.selector = selector;
        this.source = source;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return ExoPlayerManager.resolveSubtitleTypeface((ExoPlayerManager) this.source);
            default:
                return ExoPlayerPlugin.getPlayerManager((ExoPlayerPlugin) this.source);
        }
    }
}
