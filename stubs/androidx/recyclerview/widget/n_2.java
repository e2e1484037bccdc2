// Stand-in for RecyclerView's prefetch task (a renamed library class): a immediate, b view
// velocity, c distance to the item, d the RecyclerView (null when there is none).
package androidx.recyclerview.widget;

public class n_2 {
    public boolean a;
    public int b;
    public int c;
    public RecyclerView d;
}
