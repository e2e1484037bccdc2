// Stand-in for androidx.media3's DefaultExtractorsFactory: keeps its TS settings (no demuxer runs).
package androidx.media3.extractor;

/**
 * Creates no extractors, unlike media3's ExtractorsFactory.
 */
public final class DefaultExtractorsFactory {
    public int tsExtractorFlags;
    public int tsTimestampSearchBytes;

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        tsExtractorFlags = flags;
        return this;
    }

    public DefaultExtractorsFactory setTsExtractorTimestampSearchBytes(int bytes) {
        tsTimestampSearchBytes = bytes;
        return this;
    }
}
