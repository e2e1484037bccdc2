/*
 * Immutable value object. The constructor takes height before width, so argument order matters at
 * every call site.
 */
package media;

/** An image with its size and resolution level (1 high, 2 medium, 3 low, 4 unknown). */
public final class Image {
    public final int height;
    public final int width;
    public final int level;
    public final String url;

    public Image(int height, int width, int level, String url) {
        this.height = height;
        this.width = width;
        this.level = level;
        this.url = url;
    }
}
