/*
 * Term-level glossary operations that go through the shared GlossaryCache instance: one returns a
 * term's entries in FORM mode together with the language list, and one deletes a whole term.
 */
package com.zensario.book.controller;

import com.zensario.app.controller.I18nController;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

public class TermController extends BaseController {
    @AccessControl2(roles = {Role.WRITER})
    public JsonObject getTermEntries(String termId) {
        var cache = GlossaryCache.getInstance();
        var json = new JsonObject();
        // Languages come from a fresh I18nController and are sent along with the entries in the
        // same response.
        json.putValue("languages", new I18nController().getLanguages());
        json.putValue("entries", JsonConverter.toJsonArrayWithMode(cache.getTerm(termId).getTermEntries(), JsonMode.FORM));
        return json;
    }

    @AccessControl2(roles = {Role.EDITOR})
    @Transactional
    public void remove(String termId) {
        var cache = GlossaryCache.getInstance();
        var term = cache.getTerm(termId);
        cache.removeTerm(term);
    }
}
