/*
 * Runnable that carries a manager and one string argument; selector picks the action when it runs.
 * 0 calls recoverLiveStreamAfterEnded, 1 calls retryInitializeFromError, and any other value calls
 * retryInitialize, each with the same manager and argument.
 */
package com.example.peekpro.exoplayer;

public final class PlayerTask implements Runnable {

    public final /* synthetic */ int selector;
    public final ExoPlayerManager manager;
    public final /* synthetic */ String argument;

    public /* synthetic */ PlayerTask(ExoPlayerManager manager, String argument, int selector) {
        this.selector = selector;
        this.manager = manager;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                ExoPlayerManager.recoverLiveStreamAfterEnded(this.manager, this.argument);
                return;
            case 1:
                ExoPlayerListener.retryInitializeFromError(this.manager, this.argument);
                return;
            default:
                ExoPlayerListener.retryInitialize(this.manager, this.argument);
                return;
        }
    }
}
