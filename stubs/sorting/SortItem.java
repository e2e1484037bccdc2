// Stand-in for a library item sorted by priority (ViewComparator's default kind).
package sorting;

public class SortItem {
    public int priority;

    public SortItem(int priority) {
        this.priority = priority;
    }
}
