// Stand-in for a library controller (a renamed class) whose l() runs when its animation ends.
package v0;

public class k {
    public int ends;

    public void l() {
        ends++;
    }
}
