/*
 * Manages keywords and their assignment to keyword groups. create, update and remove each pass the
 * keyword to the shared AlternativeKeywordCache, so lookups through that cache follow every change
 * made here. load returns all groups and keywords for the "Keyword" view. Group membership is read
 * from the group's JSON and changed through the group's own add, remove and save calls.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.AlternativeKeywordCache;
import com.zensario.book.domain.Keyword;
import com.zensario.book.domain.KeywordGroup;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.HashSet;
import java.util.Set;

public class KeywordController extends BaseController {

    public ViewResult load() {
        JsonObject data = new JsonObject();
        data.putValue("groups", JsonConverter.toJsonArrayWithMode(KeywordGroup.listAll(), JsonMode.SIMPLE));
        data.putValue("keywords", JsonConverter.toJsonArrayWithMode(Keyword.listAll(), JsonMode.SIMPLE));

        return new ViewResult("Keyword", data);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public JsonObject create(JsonObject option) {
        Keyword keyword = new Keyword();
        keyword.setName(option.getString("name"));
        keyword.setDescription(option.getString("description"));
        // Alternative keywords arrive as a single string under the "alternativeKeyword" key.
        keyword.setAlternativeKeywords(option.getString("alternativeKeyword"));

        // The new keyword is registered with the singleton cache, and the same keyword is then
        // returned as simple JSON.
        AlternativeKeywordCache.getInstance().addKeyword(keyword);

        return keyword.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public JsonObject update(Keyword keyword, JsonObject option) {
        keyword.setName(option.getString("name"));
        keyword.setDescription(option.getString("description"));
        keyword.setAlternativeKeywords(option.getString("alternativeKeyword"));

        // The cache is told about the change after the fields are set, so it sees the new name and
        // alternatives.
        AlternativeKeywordCache.getInstance().updateKeyword(keyword);

        return keyword.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(method = HttpMethod.POST, roles = Role.EDITOR)
    @Transactional
    public void remove(Keyword keyword) {
        // Removal goes only through the cache call; this method makes no other delete call.
        AlternativeKeywordCache.getInstance().removeKeyword(keyword);
    }

    @AccessControl2(roles = Role.EDITOR)
    public JsonArray getAllocations(KeywordGroup group) {
        // A set is used so that a keyword listed twice in the group's JSON is queried once.
        Set<String> keywordIds = new HashSet<>();
        JsonObject groupJson = group.getJson();
        if (groupJson.hasKey("keywords")) {
            groupJson.forEachObject("keywords", (k) -> keywordIds.add(k.getString("id")));
        }

        JsonArray array = new JsonArray();
        // With no ids, the query is skipped and an empty array is returned, rather than running an
        // IN condition with no values.
        if (!keywordIds.isEmpty()) {
            // The matching keywords are returned sorted by name in ascending order, not in the
            // order the group lists them.
            ModelQueries.forEach(Keyword.class, (condition) -> {
                condition.addInValues("R_ID", keywordIds);
            }, OrderBy.asc("R_NAME"), (k) -> {
                array.addValue(k.toJson(JsonMode.SIMPLE));
            });
        }

        return array;
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void assign(Keyword keyword, KeywordGroup group) {
        // Assigning a keyword that is already in the group saves nothing, so repeated calls are
        // harmless; unassign below follows the same pattern.
        if (!group.containsKeyword(keyword)) {
            group.addKeyword(keyword);
            group.save();
        }
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void unassign(Keyword keyword, KeywordGroup group) {
        if (group.containsKeyword(keyword)) {
            group.removeKeyword(keyword);
            group.save();
        }
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject debug() {
        // Admins get the cache's raw JSON content, for inspection.
        return AlternativeKeywordCache.getInstance().getCache();
    }
}
