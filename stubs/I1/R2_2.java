// Stand-in for ViewDragHelper's Callback (a renamed library class): a clamp horizontal, b clamp
// vertical, c horizontal drag range, e view captured, f drag state changed, g view position
// changed, h view released, i try to capture.
package I1;

import android.view.View;

/**
 * Every hook is abstract here, while ViewDragHelper.Callback gives all but tryCaptureView a
 * default body.
 */
public abstract class R2_2 {
    public abstract int a(int left, View view);

    public abstract int b(int top, View view);

    public abstract int c(View view);

    public abstract void e(int pointerId, View view);

    public abstract void f(int state);

    public abstract void g(View view, int left, int top);

    public abstract void h(View view, float xVelocity, float yVelocity);

    public abstract boolean i(int pointerId, View view);
}
