package com.zensario.book.glossary;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessModel;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.List;
import java.util.Locale;

/**
 * A named group of glossary terms; a term names its group in its R_GROUP_ID attribute.
 */
public class TermGroup extends AccessModel {

    private static final long serialVersionUID = 3390264511784725930L;

    private String name;

    private String description;

    public static List<TermGroup> getGroups() {
        // Ordered by R_NAME in the query.
        return ModelQueries.findAll(TermGroup.class, OrderBy.asc("R_NAME"));
    }

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * The group as a tree node; with a locale its children are the entries, in that locale, of
     * the terms in this group.
     */
    public JsonObject toJsonWithChildren(Locale locale) {
        JsonObject obj = toJson(JsonMode.SIMPLE);
        // Without a locale there is no "children" key at all, not an empty array.
        if (locale != null) {
            // Entries come from the cache for that locale, in the cache's order. An entry with a
            // null group never equals this id and is left out.
            obj.putArray("children", children -> GlossaryCache.getEntries(locale).forEach(entry -> {
                if (getId().equals(entry.getGroupId())) {
                    children.addValue(entry.toJson(JsonMode.SIMPLE));
                }
            }));
        }
        return obj;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject obj = new JsonObject();
        obj.putString("id", getId());
        obj.putString("name", name);
        obj.putString("description", description);
        // "GROUP" here and "TERM" in TermEntry.toJson tell the tree's node kinds apart.
        obj.putString("type", "GROUP");
        return obj;
    }
}
