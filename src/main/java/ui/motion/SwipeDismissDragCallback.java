/*
 * Drag callback for SwipeDismissBehavior: it captures a view for one pointer, keeps it on its row
 * and within the range the behavior's field d allows, fades it with distance, and on release picks
 * a dismiss or return position. e records activePointerId and startLeft on capture; a, g and h
 * measure from startLeft, and h clears the pointer so the next touch can capture again.
 */
package ui.motion;

import I1.R2_2;

import K.a_2;

import N.Z_2;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

public final class SwipeDismissDragCallback extends R2_2 {
    /**
     * -1 means no pointer holds the view; set in e, cleared in h.
     */
    public int activePointerId = -1;
    public final SwipeDismissBehavior swipeBehavior;
    /**
     * The view's left edge when captured; the clamp range, fade distance and settle targets are
     * all measured from it.
     */
    public int startLeft;

    public SwipeDismissDragCallback(SwipeDismissBehavior swipeBehavior) {
        this.swipeBehavior = swipeBehavior;
    }

    // Clamps the horizontal position to the range the swipe direction allows.
    @Override
    public final int a(int left, View view) {
        WeakHashMap weakHashMap = Z_2.a;
        boolean isRtl = view.getLayoutDirection() == 1;
        int swipeDirection = this.swipeBehavior.d;
        int min = 0;
        int max;
        // With startLeft 0 and width 300, d 0 gives 0 to 300 left-to-right and -300 to 0
        // right-to-left, d 1 the reverse, any other value -300 to 300; a left of -50 under d 0
        // left-to-right becomes 0.
        if (swipeDirection == 0) {
            if (isRtl) {
                min = this.startLeft - view.getWidth();
                max = this.startLeft;
            } else {
                min = this.startLeft;
                max = view.getWidth() + min;
            }
        } else if (swipeDirection != 1) {
            min = this.startLeft - view.getWidth();
            max = this.startLeft + view.getWidth();
        } else if (isRtl) {
            min = this.startLeft;
            max = view.getWidth() + min;
        } else {
            min = this.startLeft - view.getWidth();
            max = this.startLeft;
        }
        return Math.min(Math.max(min, left), max);
    }

    // Vertical position never changes.
    @Override
    public final int b(int top, View view) {
        return view.getTop();
    }

    // Horizontal drag range.
    @Override
    public final int c(View view) {
        return view.getWidth();
    }

    // Remembers the pointer and start position of a captured view.
    @Override
    public final void e(int pointerId, View view) {
        this.activePointerId = pointerId;
        this.startLeft = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            SwipeDismissBehavior swipeDismissBehavior = this.swipeBehavior;
            // Field c is true only while the parent call runs.
            swipeDismissBehavior.c = true;
            parent.requestDisallowInterceptTouchEvent(true);
            swipeDismissBehavior.c = false;
        }
    }

    @Override
    public final void f(int state) {
    }

    // Fades the view out as it moves away from its start position.
    @Override
    public final void g(View view, int left, int top) {
        float width = view.getWidth();
        SwipeDismissBehavior swipeDismissBehavior = this.swipeBehavior;
        float alphaStartDistance = width * swipeDismissBehavior.e;
        float alphaEndDistance = view.getWidth() * swipeDismissBehavior.f;
        float distance = Math.abs(left - this.startLeft);
        // Example: width 200 with e 0.1 and f 0.6 gives 20 and 120; a distance of 70 sets alpha 1
        // - 50/100 = 0.5.
        if (distance <= alphaStartDistance) {
            view.setAlpha(1.0f);
        } else if (distance >= alphaEndDistance) {
            view.setAlpha(0.0f);
        } else {
            view.setAlpha(Math.min(Math.max(0.0f, 1.0f - ((distance - alphaStartDistance) / (alphaEndDistance - alphaStartDistance))), 1.0f));
        }
    }

    // Settles a released view back at its start or off to one side.
    @Override
    public final void h(View view, float xVelocity, float yVelocity) {
        int finalLeft;
        boolean isRtl;
        boolean shouldDismiss;
        this.activePointerId = -1;
        int width = view.getWidth();
        boolean dismissed = false;
        SwipeDismissBehavior swipeDismissBehavior = this.swipeBehavior;
        // A fling decides by direction: d 2 always dismisses, d 0 needs positive velocity
        // left-to-right and negative right-to-left, d 1 the opposite, and other values never
        // dismiss.
        if (xVelocity != 0.0f) {
            WeakHashMap weakHashMap = Z_2.a;
            if (view.getLayoutDirection() == 1) {
                isRtl = true;
            } else {
                isRtl = false;
            }
            int swipeDirection = swipeDismissBehavior.d;
            if (swipeDirection != 2) {
                if (swipeDirection == 0) {
                    if (isRtl) {
                        shouldDismiss = xVelocity < 0.0f;
                    } else {
                        shouldDismiss = xVelocity > 0.0f;
                    }
                } else if (swipeDirection != 1) {
                    shouldDismiss = false;
                } else if (isRtl) {
                    shouldDismiss = xVelocity > 0.0f;
                } else {
                    shouldDismiss = xVelocity < 0.0f;
                }
            } else {
                shouldDismiss = true;
            }
        } else {
            // Without velocity the view must have moved at least half its width, rounded: width
            // 301 needs 151 pixels.
            shouldDismiss = Math.abs(view.getLeft() - this.startLeft) >= Math.round(view.getWidth() * 0.5f);
        }
        if (shouldDismiss) {
            // A leftward fling goes one width left of start; otherwise the view leaves toward the
            // side of start it is already on.
            if (xVelocity < 0.0f) {
                finalLeft = this.startLeft - width;
            } else {
                int left = view.getLeft();
                int start = this.startLeft;
                if (left >= start) {
                    finalLeft = start + width;
                } else {
                    finalLeft = start - width;
                }
            }
            dismissed = true;
        } else {
            finalLeft = this.startLeft;
        }
        // The runnable carrying the dismissed flag is posted for the next animation frame only
        // when the call on field a returns true.
        if (swipeDismissBehavior.a.o(finalLeft, view.getTop())) {
            a_2 settleRunnable = new a_2(swipeDismissBehavior, view, dismissed);
            WeakHashMap weakHashMap2 = Z_2.a;
            view.postOnAnimation(settleRunnable);
        }
    }

    // Captures the view only for the active pointer and when the behavior allows it.
    @Override
    public final boolean i(int pointerId, View view) {
        // Another pointer cannot take the view while one is active; otherwise the result of the
        // behavior's r decides.
        if (this.activePointerId != -1 && this.activePointerId != pointerId) {
            return false;
        }
        return this.swipeBehavior.r(view);
    }
}
