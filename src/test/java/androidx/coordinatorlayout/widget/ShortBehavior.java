/*
 * Test behaviour placed in the coordinator widget package so that a bare class name in
 * layout_behavior resolves to it. It stores the params it is attached to in attachedTo, where
 * tests can check them.
 */
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.coordinator.CoordinatorLayoutParams;
import app.coordinator.LayoutBehavior;

/** A behaviour found by its short name in the widget package. */
public class ShortBehavior extends LayoutBehavior {
    public CoordinatorLayoutParams attachedTo;

    public ShortBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttached(CoordinatorLayoutParams params) {
        attachedTo = params;
    }
}
