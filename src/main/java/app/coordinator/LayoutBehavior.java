/*
 * Base for per-child behaviours: both constructors do nothing, and onAttached is an empty hook
 * that subclasses override to read their owning params.
 */
package app.coordinator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A child's behaviour in the coordinator layout. Subclasses named in layout_behavior need the
 * (Context, AttributeSet) constructor.
 */
public abstract class LayoutBehavior {
    public LayoutBehavior() {
    }

    public LayoutBehavior(Context context, AttributeSet attrs) {
    }

    /** Called once the layout params that own this behaviour are built. */
    public void onAttached(CoordinatorLayoutParams params) {
    }
}
