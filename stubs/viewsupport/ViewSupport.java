// Stand-in for ViewCompat's internal view map that ViewComparator reads.
package viewsupport;

import java.util.WeakHashMap;

public final class ViewSupport {
    public static final WeakHashMap viewMap = new WeakHashMap();
}
