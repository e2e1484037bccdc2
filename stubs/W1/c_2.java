// Stand-in for a tint state (a renamed library class): x the colour list, B the state it is for.
package W1;

import android.content.res.ColorStateList;

public class c_2 {
    public ColorStateList x;
    public int[] B;
}
