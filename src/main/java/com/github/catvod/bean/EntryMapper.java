/*
 * Maps an entry of a JSON object to a SourceEntry built from the parent item, the entry's value
 * and its key. The casts throw ClassCastException if the value is not a JsonObject or the key is
 * not a String.
 */
package com.github.catvod.bean;

import com.grack.nanojson.JsonObject;

import java.util.Map;
import java.util.function.Function;

import sources.SourceEntry;

/** Kind 1: a (format, source) entry of an item's "urls", with the item attached. */
public final class EntryMapper implements Function<Object, Object> {
    public final JsonObject parent;
    public final int kind;

    public EntryMapper(JsonObject parent, int kind) {
        this.parent = parent;
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        Map.Entry entry = (Map.Entry) value;
        return new SourceEntry(parent, (JsonObject) entry.getValue(), (String) entry.getKey());
    }
}
