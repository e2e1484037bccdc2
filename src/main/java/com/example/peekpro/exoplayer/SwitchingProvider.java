package com.example.peekpro.exoplayer;

import android.app.Activity;
import android.content.Context;

import owner.Owner;
import owner.OwnerComponent;

import share.ShareHandler;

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
            case 1:
                return ExoPlayerPlugin.getPlayerManager((ExoPlayerPlugin) this.source);
            case 2:
                return new OwnerComponent((Owner) this.source);
            default:
                ShareHandler shareHandler = (ShareHandler) this.source;
                // 优先使用 Activity，没有时回退到 Context
                Context context = (Activity) shareHandler.activity;
                if (context == null) {
                    context = (Context) shareHandler.context;
                }
                return context.getPackageName() + ".flutter.share_provider";
        }
    }
}
