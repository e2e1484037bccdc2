/*
 * One animator listener whose reaction is chosen by kind, casting target to the type that kind
 * expects, so a mismatched pair fails with ClassCastException on the first callback that reads
 * target. End handles kinds 0 to 3 in their own cases and all others in the default branch, cancel
 * acts only for kind 2 and start only for kind 4.
 */
package ui.motion;

import W1.a_2;
import W1.c_2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;

import java.util.ArrayList;

import l2.k;

import w0.f_2;

public final class DelegatingAnimatorListener extends AnimatorListenerAdapter {
    public final Object target;
    public final int kind;

    public DelegatingAnimatorListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (kind) {
            case 0:
                HideBottomViewOnScrollBehavior hideBottomViewOnScrollBehavior = (HideBottomViewOnScrollBehavior) target;
                hideBottomViewOnScrollBehavior.h = null;
                return;
            case 1:
                k motionController = (k) target;
                // Kind 1 calls p on the target before restarting the animator held in its field r.
                motionController.p();
                motionController.r.start();
                return;
            case 2:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) target;
                // Kind 2 resets the same two fields on end and on cancel, so both ways out of the
                // animation leave the layout in one state.
                actionBarOverlayLayout.F_3 = null;
                actionBarOverlayLayout.t = false;
                return;
            case 3:
                ((v0.k) target).l();
                // Kind 3 removes this listener after its first end, so later runs of that animator
                // no longer call l.
                animator.removeListener(this);
                return;
            default:
                f_2 drawable = (f_2) target;
                // Iterates a copy of list i and sets each entry's ColorStateList on the drawable,
                // so the last entry with a list wins.
                ArrayList arrayList = new ArrayList(drawable.i);
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    ColorStateList colorStateList = ((a_2) arrayList.get(i)).b.x;
                    if (colorStateList != null) {
                        drawable.setTintList(colorStateList);
                    }
                }
                return;
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (kind) {
            case 2:
                ActionBarOverlayLayout actionBarOverlayLayout = (ActionBarOverlayLayout) target;
                actionBarOverlayLayout.F_3 = null;
                actionBarOverlayLayout.t = false;
                return;
            default:
                super.onAnimationCancel(animator);
                return;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (kind) {
            case 4:
                f_2 drawable = (f_2) target;
                ArrayList arrayList = new ArrayList(drawable.i);
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    c_2 tintState = ((a_2) arrayList.get(i)).b;
                    ColorStateList colorStateList = tintState.x;
                    if (colorStateList != null) {
                        // At start, kind 4 applies one fixed color taken from each entry's list
                        // for state B, falling back to its default color; at end the whole list is
                        // set instead.
                        drawable.setTint(colorStateList.getColorForState(tintState.B, colorStateList.getDefaultColor()));
                    }
                }
                return;
            default:
                super.onAnimationStart(animator);
                return;
        }
    }
}
