// Stand-in for Material's SwipeDismissBehavior (not served here), with the members the drag
// callback uses: a the drag helper, c set while asking the parent not to intercept, d the swipe
// direction, e and f the alpha fade start and end (fractions of the width), r whether a view may be
// swiped (here: every view unless swipeable is false); settled and dismissed record what the
// settle runnable did.
package com.google.android.material.behavior;

import android.view.View;

import I1.DragHelper;

public class SwipeDismissBehavior {
    public final DragHelper a = new DragHelper();
    public boolean c;
    public int d = 2;
    public float e = 0.0f;
    public float f = 0.5f;
    public boolean swipeable = true;
    public int settled;
    public View dismissed;

    public boolean r(View view) {
        return swipeable;
    }
}
