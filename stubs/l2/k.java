// Stand-in for a motion controller (a renamed library class): p() resets it and r is its next
// animator, started when the previous one ends.
package l2;

import android.animation.Animator;

public class k {
    public Animator r;
    public int resets;

    public void p() {
        resets++;
    }
}
