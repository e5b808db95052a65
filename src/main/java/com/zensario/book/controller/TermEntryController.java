/*
 * Creates and batch-edits glossary term entries through GlossaryCache. update upserts each object
 * in "entries", deletes the ids listed in "removed", and then checks how many entries the term
 * still has. If none remain, the term itself is removed and the caller gets errorJson("removed")
 * instead of entry data; otherwise the entry for the request's "locale" is returned.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.glossary.TermEntry;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import org.apache.commons.lang3.StringUtils;

public class TermEntryController extends BaseController {
    @AccessControl2(roles = {Role.WRITER})
    @Transactional
    public JsonObject create(JsonObject json) {
        var cache = GlossaryCache.getInstance();

        var newEntry = new TermEntry();
        newEntry.setName(json.getString("name"));
        newEntry.setDescription(json.getString("description"));
        newEntry.setLocale(json.getLocale("locale"));
        // A null term is passed here, whereas update attaches new entries to the term looked up
        // from the entry's "id".
        cache.addEntry(null, newEntry);

        return newEntry.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = {Role.WRITER})
    @Transactional
    public JsonObject update(JsonObject json) {
        var cache = GlossaryCache.getInstance();

        json.forEachObject("entries", entryJson -> {
            var name = entryJson.getString("name");
            var locale = entryJson.getLocale("locale");
            // Entries with a blank name or no locale are skipped silently, neither created nor
            // updated.
            if (StringUtils.isBlank(name) || locale == null) {
                return;
            }

            // The value under "termId" is the key given to getEntry; when it finds nothing, a new
            // entry is built and attached to the term found by the value under "id".
            var entry = cache.getEntry(entryJson.getString("termId"));
            if (entry == null) {
                var newEntry = new TermEntry();
                newEntry.setName(name);
                newEntry.setDescription(entryJson.getString("description"));
                newEntry.setLocale(locale);
                var term = cache.getTerm(entryJson.getString("id"));
                cache.addEntry(term, newEntry);
            } else {
                entry.setName(name);
                entry.setDescription(entryJson.getString("description"));
                entry.setLocale(locale);
                entry.save();
            }
        });

        // Removals run after all upserts, so an entry that is both edited and listed in "removed"
        // ends up deleted.
        json.forEachString("removed", cache::removeEntry);

        var termId = json.getString("id");
        // The count runs after the removals in the same transaction; for example, a term with two
        // entries whose ids are both in "removed" counts 0, so the term is deleted and the client
        // receives the "removed" marker.
        if (ModelQueries.count(TermEntry.class, condition -> condition.addEqual("R_TERM_ID", termId)) == 0) {
            // 词条已全部删除，就直接删除该词汇
            var term = cache.getTerm(termId);
            cache.removeTerm(term);
            return errorJson("removed");
        } else {
            var term = cache.getTerm(termId);
            // The returned entry is chosen by the top-level "locale", not by any entry in the
            // batch.
            return term.getTermEntry(json.getLocale("locale")).toJson(JsonMode.SIMPLE);
        }
    }
}
