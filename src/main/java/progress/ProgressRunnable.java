/*
 * When run, this builds a PluginTask from code 4, the plugin, the method name onInstallProgress
 * and the stored progress value, then runs that task straight away on the same thread.
 */
package progress;

import app.php.PhpPlugin;
import app.php.PluginTask;

/** Sends the PHP runtime's install progress (0..100) to the Dart side on the plugin's channel. */
public final class ProgressRunnable implements Runnable {

    public final int kind;
    public final PhpPlugin plugin;
    public final int progress;

    public ProgressRunnable(PhpPlugin plugin, int progress, int i) {
        this.kind = i;
        this.plugin = plugin;
        this.progress = progress;
    }

    @Override
    public final void run() {
        new PluginTask(4, plugin, "onInstallProgress", progress).run();
    }
}
