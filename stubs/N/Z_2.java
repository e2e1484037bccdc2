// Stand-in for ViewCompat's internal view map (a renamed library class) that the drag callback reads.
package N;

import java.util.WeakHashMap;

public final class Z_2 {
    public static final WeakHashMap a = new WeakHashMap();
}
