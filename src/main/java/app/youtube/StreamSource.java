package app.youtube;

/** The source that a BufferedInputStreamWrapper reads for. */
public class StreamSource {
}
