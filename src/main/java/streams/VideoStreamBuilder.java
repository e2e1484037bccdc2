/*
 * Mutable builder that requires id, content, resolution and the video-only flag before build. It
 * then creates the stream with a null manifest URL and sets id afterwards.
 */
package streams;

import media.MediaFormat;

public final class VideoStreamBuilder {
    public String id;
    public String content;
    public boolean isUrl;
    public MediaFormat mediaFormat;
    public int deliveryMethod = 1;
    public String resolution;
    /**
     * Boxed so that null can mean the flag was never set; build unboxes it only after that check.
     */
    public Boolean isVideoOnly;

    public VideoStream build() {
        if (id == null || content == null || isVideoOnly == null || resolution == null) {
            throw new IllegalStateException("The video stream's id, content, resolution and video-only flag must be set");
        }
        VideoStream stream = new VideoStream(content, isUrl, mediaFormat, deliveryMethod, resolution, isVideoOnly, null);
        stream.id = id;
        return stream;
    }
}
