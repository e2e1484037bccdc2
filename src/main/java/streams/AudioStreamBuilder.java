/*
 * Mutable builder whose build rejects a missing id or content. The format may stay null, the
 * delivery method defaults to 1 and the bitrate to 0.
 */
package streams;

import media.MediaFormat;

public final class AudioStreamBuilder {
    public String id;
    public String content;
    public boolean isUrl;
    public MediaFormat mediaFormat;
    public int deliveryMethod = 1;
    public int averageBitrate;

    public AudioStream build() {
        if (id == null || content == null) {
            throw new IllegalStateException("The audio stream's id and content must be set");
        }
        return new AudioStream(id, content, isUrl, mediaFormat, deliveryMethod, averageBitrate);
    }
}
