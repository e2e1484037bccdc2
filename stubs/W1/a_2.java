// Stand-in for a tint entry (a renamed library class) holding its tint state b.
package W1;

public class a_2 {
    public final c_2 b;

    public a_2(c_2 b) {
        this.b = b;
    }
}
