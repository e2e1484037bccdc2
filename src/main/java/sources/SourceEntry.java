/*
 * Immutable triple that groups an item's info object, one of its source objects and that source's
 * format name, each stored as given with nulls allowed.
 */
package sources;

import com.grack.nanojson.JsonObject;

/** One source of an item: the item's info, the source object and its format name. */
public final class SourceEntry {
    public final JsonObject info;
    public final JsonObject source;
    public final String format;

    public SourceEntry(JsonObject info, JsonObject source, String format) {
        this.info = info;
        this.source = source;
        this.format = format;
    }
}
