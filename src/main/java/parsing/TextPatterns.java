/*
 * Holds one precompiled regex that captures an 11-character id of word characters and hyphens.
 */
package parsing;

import java.util.regex.Pattern;

/** Group 1 is a video id in a watch or short link. */
public final class TextPatterns {
    public static final Pattern pattern = Pattern.compile("(?:v=|youtu\\.be/)([\\w-]{11})");
}
