/*
 * Holds a video stream's location and properties. Every field except id is fixed in the
 * constructor; id is left null there and assigned afterwards, as VideoStreamBuilder does.
 */
package streams;

import media.MediaFormat;

/** A video stream: where it is, its format, delivery method (1 progressive, 3 HLS) and resolution. */
public final class VideoStream {
    /**
     * This field is neither final nor a constructor argument, so it stays null until a caller
     * assigns it.
     */
    public String id;
    public final String content;
    public final boolean isUrl;
    public final MediaFormat mediaFormat;
    public final int deliveryMethod;
    public final String resolution;
    public final boolean isVideoOnly;
    public final String manifestUrl;

    public VideoStream(String content, boolean isUrl, MediaFormat mediaFormat, int deliveryMethod,
            String resolution, boolean isVideoOnly, String manifestUrl) {
        this.content = content;
        this.isUrl = isUrl;
        this.mediaFormat = mediaFormat;
        this.deliveryMethod = deliveryMethod;
        this.resolution = resolution;
        this.isVideoOnly = isVideoOnly;
        this.manifestUrl = manifestUrl;
    }
}
