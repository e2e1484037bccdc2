/*
 * Checks two pieces with hand-built targets whose fields the test sets and reads.
 * DelegatingAnimatorListener's kind number chooses what it does to its target when an animator
 * starts, ends or is cancelled. SwipeDismissDragCallback's capture, clamp, fade and release steps
 * are read back from a SwipeDismissBehavior. Order matters in the swipe test: clamps and releases
 * measure from the left edge a view had when e captured it, and settles run only when the main
 * looper is idled.
 */
package ui.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import W1.a_2;
import W1.c_2;
import w0.f_2;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void delegatingListenerKinds() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        View view = new View(context);

        HideBottomViewOnScrollBehavior hide = new HideBottomViewOnScrollBehavior();
        hide.h = view.animate();
        // Kind 0 clears h when the animator ends; the cancel call further down shows h is kept
        // then.
        new DelegatingAnimatorListener(hide, 0).onAnimationEnd(animator);
        assertNull(hide.h);

        l2.k motion = new l2.k();
        // Ten seconds keeps r running while isStarted is checked; the cancel afterwards stops it
        // outliving the test.
        motion.r = ValueAnimator.ofInt(0, 1).setDuration(10_000);
        new DelegatingAnimatorListener(motion, 1).onAnimationEnd(animator);
        assertEquals(1, motion.resets);
        assertTrue(motion.r.isStarted());
        motion.r.cancel();

        ActionBarOverlayLayout overlay = new ActionBarOverlayLayout();
        // Kind 2 must clear F_3 and t on both end and cancel, so the fields are set afresh for
        // each path.
        for (boolean cancel : new boolean[] {false, true}) {
            overlay.F_3 = view.animate();
            overlay.t = true;
            DelegatingAnimatorListener listener = new DelegatingAnimatorListener(overlay, 2);
            if (cancel) listener.onAnimationCancel(animator); else listener.onAnimationEnd(animator);
            assertNull(overlay.F_3);
            assertFalse(overlay.t);
        }

        v0.k controller = new v0.k();
        DelegatingAnimatorListener once = new DelegatingAnimatorListener(controller, 3);
        // The listener is added first so the test can see kind 3 remove itself after counting the
        // end.
        animator.addListener(once);
        once.onAnimationEnd(animator);
        assertEquals(1, controller.ends);
        // getListeners gives null once the last listener is removed, hence the null check.
        assertFalse("removes itself", animator.getListeners() != null && animator.getListeners().contains(once));
        hide.h = view.animate();
        new DelegatingAnimatorListener(hide, 0).onAnimationCancel(animator);
        assertTrue("only kind 2 acts on cancel", hide.h != null);

        f_2 drawable = new f_2();
        c_2 tint = new c_2();
        // Pressed maps to RED and the empty set to BLUE; B asks for pressed, so start must give
        // RED.
        tint.x = new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE});
        tint.B = new int[] {android.R.attr.state_pressed};
        drawable.i.add(new a_2(tint));
        drawable.i.add(new a_2(new c_2()));
        // Kind 4 sets a single tint on start and clears the list; end puts tint.x back as the
        // list.
        new DelegatingAnimatorListener(drawable, 4).onAnimationStart(animator);
        assertEquals(Color.RED, drawable.tint);
        assertNull(drawable.tintList);
        new DelegatingAnimatorListener(drawable, 4).onAnimationEnd(animator);
        assertEquals(tint.x, drawable.tintList);
        // No assertion: kind 0 on start only has to not throw.
        new DelegatingAnimatorListener(hide, 0).onAnimationStart(animator);
    }

    /**
     * Lays a view out at left to left + width and top 5 to 25, in a parent whose empty onLayout
     * never moves it. The clamps below read that left edge and that top.
     */
    private static View placed(Context context, int left, int width, boolean rtl) {
        // The parent leaves the child where the test puts it.
        android.view.ViewGroup parent = new android.view.ViewGroup(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
            }
        };
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(parent);
        View view = new View(context);
        parent.addView(view);
        view.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        view.measure(0, 0);
        view.layout(left, 5, left + width, 25);
        return view;
    }

    @Test
    public void swipeDragClampsFadesAndSettles() {
        SwipeDismissBehavior behavior = new SwipeDismissBehavior();
        SwipeDismissDragCallback callback = new SwipeDismissDragCallback(behavior);
        View view = placed(context, 100, 300, false);

        // Pointer 3 is granted; once e records it, pointer 4 is refused.
        assertTrue(callback.i(3, view));
        callback.e(3, view);
        assertFalse("another pointer while one is captured", callback.i(4, view));
        assertFalse("reset after the request", behavior.c);
        behavior.swipeable = false;
        assertFalse(callback.i(3, view));
        behavior.swipeable = true;

        // Left 100 and width 300 give one width either way. d 0 allows 100..400, d 1 allows
        // -200..100 and d 2 allows -200..400; each pair of calls hits both ends.
        behavior.d = 0;
        assertEquals(100, callback.a(-50, view));
        assertEquals(400, callback.a(900, view));
        behavior.d = 1;
        assertEquals(-200, callback.a(-500, view));
        assertEquals(100, callback.a(150, view));
        behavior.d = 2;
        assertEquals(-200, callback.a(-900, view));
        assertEquals(400, callback.a(900, view));
        // Captured in RTL, d 0 gives the range that d 1 gives in LTR, -200..100.
        View rtl = placed(context, 100, 300, true);
        callback.e(3, rtl);
        behavior.d = 0;
        assertEquals(-200, callback.a(-900, rtl));
        assertEquals(100, callback.a(150, rtl));
        // The vertical clamp keeps the top at 5 whatever is asked, and the drag range is the
        // width, 300.
        assertEquals(5, callback.b(77, view));
        assertEquals(300, callback.c(view));

        // At 0.1 and 0.6 of 300 the fade runs from 30 px to 180 px off the captured left. 10 px
        // stays 1, 105 px gives (105-30)/150 = 0.5, and 200 px gives 0.
        behavior.e = 0.1f;
        behavior.f = 0.6f;
        callback.g(view, 110, 0);
        assertEquals(1f, view.getAlpha(), 0f);
        callback.g(view, 100 + 105, 0);
        assertEquals(0.5f, view.getAlpha(), 0.001f);
        callback.g(view, 100 - 200, 0);
        assertEquals(0f, view.getAlpha(), 0f);

        callback.e(3, view);
        behavior.d = 0;
        // With d 0, a rightward fling dismisses to 400 = 100 + 300, and release forgets the
        // pointer.
        callback.h(view, 500f, 0f);
        assertEquals(-1, callback.activePointerId);
        assertEquals(400, behavior.a.settleLeft);
        callback.e(3, view);
        callback.h(view, -500f, 0f);
        assertEquals("a fling the wrong way settles back", 100, behavior.a.settleLeft);
        behavior.d = 2;
        callback.h(view, -500f, 0f);
        assertEquals(-200, behavior.a.settleLeft);
        // d 5, outside the values above, settles back to 100 despite the fling.
        behavior.d = 5;
        callback.h(view, 500f, 0f);
        assertEquals(100, behavior.a.settleLeft);

        View moved = placed(context, 100, 300, false);
        callback.e(3, moved);
        // 149 px is just under half of 300, so with no velocity it settles back; one more pixel
        // dismisses.
        moved.offsetLeftAndRight(149);
        callback.h(moved, 0f, 0f);
        assertEquals(100, behavior.a.settleLeft);
        moved.offsetLeftAndRight(1);
        callback.h(moved, 0f, 0f);
        assertEquals("half a width dismisses", 400, behavior.a.settleLeft);
        assertEquals(5, behavior.a.settleTop);
        // Each of the six accepted settles posted a runnable, run in order, so the last dismissing
        // one leaves moved as dismissed.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals("each accepted settle is posted", 6, behavior.settled);
        assertEquals(moved, behavior.dismissed);
        // With accepts false the release posts nothing, and f(0) adds nothing either, so the count
        // stays 6.
        behavior.a.accepts = false;
        callback.h(moved, 0f, 0f);
        callback.f(0);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(6, behavior.settled);
    }
}
