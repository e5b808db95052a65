/*
 * Represents a glossary row that keeps its terms in a transient in-memory list. addTerm and
 * removeTerm keep that list and the GlossaryTerm link rows in step, writing or deleting one link
 * per call. getEntriesForLocale turns the terms into their entries for one locale. Glossaries
 * compare by name, ignoring case.
 */
package com.zensario.book.glossary;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessModel;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A named list of terms. Its terms are filled by GlossaryCache; adding or removing a term writes
 * or deletes the GlossaryTerm link row.
 */
public class Glossary extends AccessModel implements Comparable<Glossary> {

    private static final long serialVersionUID = -1950368274117493528L;

    private String name;

    private String description;

    private TermType type;

    /**
     * Transient, so after deserialization the glossary has no terms until setTerms is called
     * again.
     */
    private transient List<Term> terms;

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public TermType getType() {
        return type;
    }

    public final void setType(TermType type) {
        this.type = type;
    }

    public List<Term> getTerms() {
        // Created lazily so that getTerms never returns null and its callers can add to the result
        // directly.
        if (terms == null) {
            terms = new ArrayList<>();
        }
        return terms;
    }

    public final void setTerms(List<Term> terms) {
        // A copy is kept, so later changes to the caller's list do not reach this glossary.
        this.terms = new ArrayList<>(terms);
    }

    public boolean containsTerm(Term term) {
        return term != null && getTerms().contains(term);
    }

    /**
     * A null or already linked term is ignored.
     */
    public final void addTerm(Term term) {
        if (term == null || containsTerm(term)) {
            return;
        }
        // The in-memory list is updated first, then one link row is inserted for this glossary and
        // term.
        getTerms().add(term);
        new GlossaryTerm(getId(), term.getId()).insert();
    }

    public final void removeTerm(Term term) {
        if (term == null) {
            return;
        }
        // The link is deleted by both ids. A term that was never linked leaves the list unchanged,
        // and the delete matches no row.
        getTerms().remove(term);
        ModelQueries.delete(GlossaryTerm.class,
                Condition.ofPairs("R_GLOSSARY_ID", getId(), "R_TERM_ID", term.getId()));
    }

    /**
     * The entries of this glossary's terms in the given locale, sorted by name; terms without such
     * an entry are left out.
     */
    public List<TermEntry> getEntriesForLocale(Locale locale) {
        List<TermEntry> entries = new ArrayList<>();
        for (Term term : getTerms()) {
            // getTermEntry returns null for a null locale, so a null locale yields an empty list.
            TermEntry entry = term.getTermEntry(locale);
            if (entry != null) {
                entries.add(entry);
            }
        }
        entries.sort(new TermEntryComparator());
        return entries;
    }

    @Override
    public int compareTo(Glossary other) {
        // String.valueOf lets a null name compare as the text "null" instead of throwing.
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(name), String.valueOf(other.name));
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        // The mode is ignored, and type and terms are not written.
        JsonObject obj = new JsonObject();
        obj.putString("id", getId());
        obj.putString("name", name);
        obj.putString("description", description);
        return obj;
    }
}
