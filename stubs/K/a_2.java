// Stand-in for SwipeDismissBehavior's settle runnable (a renamed library class): run on the next
// animation frame with the behaviour, the view and whether it is being dismissed; it counts the
// settle on the behaviour and hands it the dismissed view.
package K;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class a_2 implements Runnable {
    public final SwipeDismissBehavior behavior;
    public final View view;
    public final boolean dismiss;

    public a_2(SwipeDismissBehavior behavior, View view, boolean dismiss) {
        this.behavior = behavior;
        this.view = view;
        this.dismiss = dismiss;
    }

    @Override
    public void run() {
        behavior.settled++;
        if (dismiss) {
            behavior.dismissed = view;
        }
    }
}
