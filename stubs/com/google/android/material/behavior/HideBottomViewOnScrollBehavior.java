// Stand-in for Material's HideBottomViewOnScrollBehavior (not served here): h is its running
// animator, cleared when the animation ends.
package com.google.android.material.behavior;

import android.view.ViewPropertyAnimator;

public class HideBottomViewOnScrollBehavior {
    public ViewPropertyAnimator h;
}
