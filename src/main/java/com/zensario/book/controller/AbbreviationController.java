/*
 * Serves the editor screens for abbreviation glossaries. It builds the list and form views, saves
 * an abbreviation's name and description, and deletes abbreviations. It links or unlinks terms
 * through GlossaryTerm rows, each pairing a glossary id with a term id. Every action needs the
 * EDITOR role, and each one that writes runs in a transaction.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.glossary.Abbreviation;
import com.zensario.book.glossary.GlossaryTerm;
import com.zensario.book.glossary.Term;
import com.zensario.book.glossary.TermType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

public class AbbreviationController extends BaseController {

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult load() {
        JsonObject json = new JsonObject();
        json.putValue("abbreviations", JsonConverter.toJsonArrayWithMode(Abbreviation.findAll(), JsonMode.SIMPLE));
        json.putValue("terms", JsonConverter.toJsonArrayWithMode(Abbreviation.getAllTerms(), JsonMode.SIMPLE));
        return new ViewResult("Abbreviation", json);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult create() {
        // Passing null makes update render the form without an "abbreviation" entry, which is how
        // the blank creation form is produced.
        return update(null);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult update(Abbreviation abbreviation) {
        JsonObject json = new JsonObject();
        if (abbreviation != null) {
            json.putValue("abbreviation", abbreviation.toJson(JsonMode.FORM));
        }
        return new ViewResult("AbbreviationForm", json);
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject save(JsonObject json) {
        String id = json.getString("id");
        // The persistence check shows that modify can hand the callback a new, unsaved model. Only
        // then is the type set to ABBREVIATION, so existing records keep the type they already
        // have.
        return ModelQueries.modify(Abbreviation.class, id, model -> {
            if (!model.isPersistent()) {
                model.setType(TermType.ABBREVIATION);
            }
            model.setName(json.getString("name"));
            model.setDescription(json.getString("description"));
        }).toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void remove(Abbreviation abbreviation) {
        abbreviation.delete();
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void addTerm(JsonArray json, Abbreviation abbreviation) {
        // Ids that match no Term are skipped without error. For each match a link row is inserted
        // and the abbreviation is saved again, so three valid ids mean three saves within the one
        // transaction.
        json.forEachString(id -> {
            Term term = ModelQueries.findById(Term.class, id);
            if (term != null) {
                new GlossaryTerm(abbreviation.getId(), term.getId()).insert();
                abbreviation.save();
            }
        });
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void removeTerm(JsonArray json, Abbreviation abbreviation) {
        json.forEachString(id -> {
            Term term = ModelQueries.findById(Term.class, id);
            if (term != null) {
                // The condition pairs R_GLOSSARY_ID with the abbreviation id and R_TERM_ID with
                // the term id, so only that one link is removed and the term itself stays.
                ModelQueries.delete(GlossaryTerm.class, Condition.ofPairs(new String[]{"R_GLOSSARY_ID", abbreviation.getId(), "R_TERM_ID", term.getId()}));
                abbreviation.save();
            }
        });
    }

    @AccessControl2(roles = Role.EDITOR)
    public JsonArray getTerms(Abbreviation abbreviation) {
        return JsonConverter.toJsonArrayWithMode(abbreviation.getTerms(), JsonMode.SIMPLE);
    }
}
