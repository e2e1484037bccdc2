/*
 * Immutable pair of codes, stored exactly as given; neither code is checked or normalised.
 */
package localization;

/** A language and country pair. */
public final class Localization {
    public final String languageCode;
    public final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }
}
