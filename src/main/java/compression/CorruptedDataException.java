/*
 * Subclasses IOException with a fixed message, so callers that catch IOException also catch
 * corrupt-input failures.
 */
package compression;

import java.io.IOException;

/** The compressed data is invalid, for example a match distance reaching before the data. */
public class CorruptedDataException extends IOException {
    public CorruptedDataException() {
        super("Compressed data is corrupt");
    }
}
