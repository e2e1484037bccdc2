/*
 * Adapts progress and segmentation callbacks to Kotlin's Function1 and picks its behaviour by
 * kind. Kind 0 forwards a percentage to the owning PhpPlugin through its mainHandler. Kind 1
 * rescales a download percentage and passes it to another CallbackFunction. Kind 5 hands a
 * segmentation mask to ExoPlayerManager.
 */
package app.php;

import com.example.peekpro.exoplayer.ExoPlayerManager;
import com.google.mlkit.vision.segmentation.SegmentationMask;

import kotlin.Unit;
import progress.ProgressRunnable;

import kotlin.jvm.functions.Function1;

public final class CallbackFunction implements Function1 {

    public final int kind;
    public final Object owner;

    public CallbackFunction(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                PhpPlugin plugin = (PhpPlugin) this.owner;
                int progress = (Integer) obj;
                plugin.mainHandler.post(new ProgressRunnable(plugin, progress, 1));
                break;
            // Example: 50 becomes (int) 32.5 + 5 = 37, and 100 becomes 65 + 5 = 70.
            case 1:
                // Maps download progress into the 5..70 range of the overall install progress.
                ((CallbackFunction) this.owner).invoke((int) (((Integer) obj).intValue() * 0.65) + 5);
                break;
            case 5:
                return ExoPlayerManager.sendPersonOcclusionRects((ExoPlayerManager) this.owner, (SegmentationMask) obj);
        }
        // Any kind not matched above does nothing and just returns Unit.
        return Unit.INSTANCE;
    }
}
