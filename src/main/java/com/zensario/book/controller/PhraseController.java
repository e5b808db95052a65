/*
 * Editor pages and actions for Phrase records, each holding a name, locale and content. load lists
 * phrases ordered by R_LOCALE ascending. create and update share the PhraseForm view, save writes
 * a phrase through ModelQueries.modify, and remove deletes one. Every action requires the EDITOR
 * role.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Phrase;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

public class PhraseController extends BaseController {

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult load() {
        JsonObject json = new JsonObject();
        json.putValue("phrases", ModelQueries.toJsonArray(Phrase.class, OrderBy.asc("R_LOCALE"), JsonMode.PAGE));
        return new ViewResult("Phrases", json);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult create() {
        // Reuses the form action with null, so the form payload carries no "phrase" key.
        return update(null);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult update(Phrase phrase) {
        JsonObject json = new JsonObject();

        if (phrase != null) {
            json.putValue("phrase", phrase.toJson(JsonMode.FORM));
        }

        return new ViewResult("PhraseForm", json);
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject save(JsonObject json) {
        // The same three fields are written for whatever model the id resolves to, and the saved
        // phrase is returned in FORM mode.
        return ModelQueries.modify(
                Phrase.class, json.getString("id"), model -> {
                    model.setName(json.getString("name"));
                    model.setLocale(json.getLocale("locale"));
                    model.setContent(json.getString("content"));
                }
        ).toJson(JsonMode.FORM);
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public void remove(Phrase phrase) {
        phrase.delete();
    }
}
