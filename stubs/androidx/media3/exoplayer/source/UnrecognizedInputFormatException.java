// Stand-in for androidx.media3's UnrecognizedInputFormatException: no extractor reads the stream.
package androidx.media3.exoplayer.source;

import java.io.IOException;

public final class UnrecognizedInputFormatException extends IOException {
    /**
     * Has no Uri argument, unlike media3's constructor.
     */
    public UnrecognizedInputFormatException(String message) {
        super(message);
    }
}
