/*
 * Predicate used to filter parsed JSON values; every kind other than 5 behaves as kind 1.
 */
package app.youtube;

import com.grack.nanojson.JsonObject;

import java.util.Map;
import java.util.function.Predicate;

/** Kind 1 keeps JSON objects; kind 5 keeps map entries whose value is a JSON object. */
public final class ResultFilter implements Predicate<Object> {
    public final int kind;

    public ResultFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(Object value) {
        switch (kind) {
            case 5:
                // Kind 5 casts its input to Map.Entry, so any other input throws
                // ClassCastException; an entry with a null value fails instanceof and is dropped.
                return ((Map.Entry) value).getValue() instanceof JsonObject;
            default:
                return value instanceof JsonObject;
        }
    }
}
