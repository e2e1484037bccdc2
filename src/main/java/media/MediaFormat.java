/*
 * Maps container names such as mp4 or opus to constants, and fromName looks one up
 * case-insensitively, returning null when nothing matches.
 */
package media;

/** Container formats by name. */
public enum MediaFormat {
    MPEG_4("mp4"),
    WEBM("webm"),
    M4A("m4a"),
    MP3("mp3"),
    OPUS("opus");

    public final String name;

    MediaFormat(String name) {
        this.name = name;
    }

    /** The format with this name, or null. */
    public static MediaFormat fromName(String name) {
        for (MediaFormat format : values()) {
            // A null name never matches here, because equalsIgnoreCase returns false for null.
            if (format.name.equalsIgnoreCase(name)) {
                return format;
            }
        }
        return null;
    }
}
