/*
 * Holds string key/value pairs in insertion order; put replaces a key's value without moving its
 * position, and getEntries returns the live map rather than a copy.
 */
package com.zensario.base.tool.backup;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ParameterMap {

    private final Map<String, String> entries = new LinkedHashMap<>();

    public final Map<String, String> getEntries() {
        return entries;
    }

    public final void put(String key, String value) {
        entries.put(key, value);
    }
}
