/*
 * Immutable pair. The date is stored as given, with no time zone, since LocalDateTime carries
 * none.
 */
package localization;

import java.time.LocalDateTime;

/** A date and whether it is only approximate. */
public final class DateWrapper {
    public final LocalDateTime date;
    public final boolean isApproximation;

    public DateWrapper(LocalDateTime date, boolean isApproximation) {
        this.date = date;
        this.isApproximation = isApproximation;
    }
}
