// Stand-in for AppCompat's ActionBarOverlayLayout (not served here): F_3 its running action-bar
// animator and t whether it is animating for a fling.
package androidx.appcompat.widget;

import android.view.ViewPropertyAnimator;

/**
 * A plain class with a no-argument constructor here; AppCompat's is a ViewGroup built from a
 * Context.
 */
public class ActionBarOverlayLayout {
    public ViewPropertyAnimator F_3;
    public boolean t;
}
