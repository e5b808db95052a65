/*
 * Builds a nested JSON tree of one chapter's SeeAlso rows, or returns null when the chapter has
 * none. The first pass converts each row and collects roots, which are groups and rows without a
 * parent id. The second pass nests each remaining row under its parent's "children" array, so a
 * parent may come after its child in the query result.
 */
package com.zensario.book.domain;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class SeeAlsoTree
{
    private final String chapterId;

    public SeeAlsoTree(String chapterId)
    {
        this.chapterId = chapterId;
    }

    public final JsonArray buildTree()
    {
        List<SeeAlso> list = ModelQueries.findAll(SeeAlso.class, Condition.ofPairs("R_CHAPTER_ID", chapterId));
        if (list.isEmpty())
            return null;

        JsonArray array = new JsonArray();
        Map<String, JsonObject> map = new HashMap<>();
        for (SeeAlso seeAlso : list)
        {
            JsonObject json = seeAlso.toJson(JsonMode.WEB);
            if (null == json)
                continue;
            
            map.put(seeAlso.getId(), json);
            
            // A group stays at the root even when it carries a parent id.
            if (seeAlso.isGroup() || StringUtils.isBlank(seeAlso.getParentId()))
                array.addValue(json);
        }

        for (SeeAlso seeAlso : list)
        {
            if (seeAlso.isGroup() || StringUtils.isBlank(seeAlso.getParentId()))
                continue;

            JsonObject json = map.get(seeAlso.getParentId());
            JsonObject child = map.get(seeAlso.getId());
            // A child whose parent is absent, or whose own or parent's toJson returned null, is
            // left out of the tree.
            if (null != json && null != child)
                json.getOrCreateArray("children").addValue(child);
        }
        return array;
    }
}
