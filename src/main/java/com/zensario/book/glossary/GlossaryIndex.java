/*
 * Groups named items into sections keyed by TextUtils.indexLabel of each name and renders them as
 * a JSON array of sections.
 */
package com.zensario.book.glossary;

import com.zensario.base.tool.text.TextUtils;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.val;

public final class GlossaryIndex<T extends NamedItem> {


    /**
     * TreeMap keeps the section keys in ascending order; items in a section keep the order of the
     * input list.
     */
    private final Map<String, List<T>> index = new TreeMap<>();

    public GlossaryIndex(List<T> list) {
        for (val item : list) {
            String indexLabel = TextUtils.indexLabel(item.getName());
            // Items whose name yields no label are left out of the index.
            if (indexLabel == null) continue;
            List<T> items = index.computeIfAbsent(indexLabel, k -> new ArrayList<>());
            items.add(item);
        }
    }

    /**
     * Each section becomes {"name": label, "entries": items in SIMPLE JSON mode}.
     */
    public final JsonArray toJson() {
        JsonArray array = new JsonArray();
        for (String key : index.keySet()) {
            array.addObject(object -> {
                object.putString("name", key);
                object.putValue("entries",
                        JsonConverter.toJsonArrayWithMode(index.get(key), JsonMode.SIMPLE));
            });
        }

        return array;
    }
}
