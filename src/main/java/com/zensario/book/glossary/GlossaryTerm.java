package com.zensario.book.glossary;

import com.zensario.model.Model;

/**
 * Link row between a glossary (or an abbreviation list) and a term.
 */
public class GlossaryTerm extends Model {

    private static final long serialVersionUID = 2146817308573527301L;

    private String glossaryId;

    private String termId;

    public GlossaryTerm() {
    }

    /**
     * Glossary.removeTerm deletes a link by this same pair of ids, so both have to be set before
     * insert.
     */
    public GlossaryTerm(String glossaryId, String termId) {
        this.glossaryId = glossaryId;
        this.termId = termId;
    }

    public String getGlossaryId() {
        return glossaryId;
    }

    public String getTermId() {
        return termId;
    }
}
