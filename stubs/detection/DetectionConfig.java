// Stand-in for an ML Kit internal that ViewComparator reads (its value only).
package detection;

public final class DetectionConfig {
    public static int value;
}
