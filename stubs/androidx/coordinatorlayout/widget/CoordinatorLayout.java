// Stand-in for AndroidX's CoordinatorLayout (not served here), with the members the library piece
// app.coordinator uses: the behaviour class lookup (widget package C, constructor signature D, the
// per-thread constructor cache E), the pass-through hierarchy listener z and j(type), the hook
// that runs when children change (0 pre-draw, 2 a child removed); here j only records the type.
package androidx.coordinatorlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CoordinatorLayout extends ViewGroup {
    public static final String C = CoordinatorLayout.class.getPackage().getName();
    public static final Class<?>[] D = {Context.class, AttributeSet.class};
    public static final ThreadLocal E = new ThreadLocal();

    public ViewGroup.OnHierarchyChangeListener z;
    public final List<Integer> childChanges = new ArrayList<>();

    public CoordinatorLayout(Context context) {
        super(context);
    }

    public void j(int type) {
        childChanges.add(type);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
