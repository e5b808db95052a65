/*
 * Maps a row of the GLOSSARY table whose type is ABBREVIATION. Static lookups give all such lists,
 * all abbreviation terms, and the list that a chapter element's settings point to. An instance
 * finds its own terms through GlossaryTerm link rows and then loads those terms by id. Terms are
 * sorted in memory, case-insensitively by name, while lists are ordered by the query.
 */
package com.zensario.book.glossary;

import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.TableName;

import java.util.ArrayList;
import java.util.List;

/**
 * An abbreviation list: a GLOSSARY row of type ABBREVIATION whose terms (typed ABBREVIATION) are
 * linked through GlossaryTerm rows.
 */
@TableName(tableName = "GLOSSARY")
public class Abbreviation extends Model {

    private static final long serialVersionUID = -6402710946384176221L;

    private String name;

    private String description;

    private TermType type;

    public static List<Abbreviation> findAll() {
        // Only rows whose R_TYPE is ABBREVIATION are returned, so glossaries stored in the same
        // table are left out. The ordering by R_NAME is done in the query.
        return ModelQueries.findAll(Abbreviation.class,
                condition -> condition.addEqual("R_TYPE", TermType.ABBREVIATION), OrderBy.asc("R_NAME"));
    }

    /**
     * Every abbreviation term, linked to a list or not.
     */
    public static List<Term> getAllTerms() {
        List<Term> terms = ModelQueries.findAll(Term.class,
                condition -> condition.addEqual("R_TYPE", TermType.ABBREVIATION));
        // Sorting happens in memory because a term's name comes from its json or its first entry,
        // not from a column. String.valueOf turns a null name into "null", so such a term sorts as
        // that word instead of throwing.
        terms.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getName()), String.valueOf(b.getName())));
        return terms;
    }

    /**
     * The list chosen in the element's "abbreviation" setting, or null.
     */
    public static Abbreviation fromElement(ChapterElement element) {
        String id = element.getConfigString("abbreviation", null);
        // When the setting is absent, null is returned without running a query.
        return id == null ? null : ModelQueries.findById(Abbreviation.class, id);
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

    public final void setType(TermType type) {
        this.type = type;
    }

    /**
     * The terms linked to this list, sorted by name.
     */
    public List<Term> getTerms() {
        // Collects the term ids of every link row whose R_GLOSSARY_ID is this list's id.
        List<String> ids = new ArrayList<>();
        for (GlossaryTerm link : ModelQueries.findAll(GlossaryTerm.class,
                condition -> condition.addEqual("R_GLOSSARY_ID", getId()))) {
            ids.add(link.getTermId());
        }
        // With no links, a fresh empty list is returned and findByIds is never called with an
        // empty array.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        List<Term> terms = ModelQueries.findByIds(Term.class, ids.toArray(new String[0]));
        terms.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getName()), String.valueOf(b.getName())));
        return terms;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject obj = new JsonObject();
        // The mode is ignored, and type and terms are not written.
        obj.putString("id", getId());
        obj.putString("name", name);
        obj.putString("description", description);
        return obj;
    }
}
