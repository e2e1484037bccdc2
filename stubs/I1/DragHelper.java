// Stand-in for the ViewDragHelper that the swipe behaviour settles with: o(left, top) starts a
// settle to that position and says whether it must keep running (accepts, a setting, defaults
// true); the last target is kept.
package I1;

public class DragHelper {
    public boolean accepts = true;
    public int settleLeft = Integer.MIN_VALUE;
    public int settleTop = Integer.MIN_VALUE;

    /**
     * Only records the target and returns accepts. ViewDragHelper's settle moves the captured view
     * there and reports whether it is still moving.
     */
    public boolean o(int finalLeft, int finalTop) {
        settleLeft = finalLeft;
        settleTop = finalTop;
        return accepts;
    }
}
