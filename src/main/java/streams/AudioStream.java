/*
 * Immutable value for an audio stream: its id, its content (a URL when isUrl is true), its format,
 * a delivery method code and an average bitrate, all stored exactly as passed with no checks.
 */
package streams;

import media.MediaFormat;

/** An audio stream: where it is, its format, delivery method and average bitrate (-1 unknown). */
public final class AudioStream {
    public final String id;
    public final String content;
    public final boolean isUrl;
    public final MediaFormat mediaFormat;
    public final int deliveryMethod;
    public final int averageBitrate;

    public AudioStream(String id, String content, boolean isUrl, MediaFormat mediaFormat, int deliveryMethod, int averageBitrate) {
        this.id = id;
        this.content = content;
        this.isUrl = isUrl;
        this.mediaFormat = mediaFormat;
        this.deliveryMethod = deliveryMethod;
        this.averageBitrate = averageBitrate;
    }
}
