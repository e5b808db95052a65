/*
 * Keeps one process-wide in-memory copy of glossaries, terms and their per-locale entries, built
 * from the model store on first access by getInstance. Mutating methods write to the store and to
 * the cached maps, then broadcast GLOSSARY_REFRESH so other cluster nodes can reload. load() fills
 * local maps, links glossaries to terms through GlossaryTerm rows and terms to entries through
 * R_TERM_ID, and only then replaces the fields. Glossaries hold Term objects from the terms map,
 * so both stay in step while updates go through this class.
 */
package com.zensario.book.glossary;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.ChapterElement;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.val;

public final class GlossaryCache {

    private static final GlossaryCache INSTANCE = new GlossaryCache();

    /**
     * The first call loads everything; because load() sets glossaries last, a non-null glossaries
     * map means the other two maps are set as well.
     */
    public static synchronized GlossaryCache getInstance() {
        if (INSTANCE.glossaries == null) {
            INSTANCE.load();
        }
        return INSTANCE;
    }

    private volatile Map<String, Glossary> glossaries;
    private volatile Map<String, Term> terms;
    private volatile Map<String, TermEntry> termEntries;

    private GlossaryCache() {
    }
    
    /**
     * Forces the type to GLOSSARY before saving, so the glossary also matches the "not
     * ABBREVIATION" filter used by load().
     */
    public final void addGlossary(Glossary glossary) {
        glossary.setType(TermType.GLOSSARY);
        glossary.save();
        glossaries.put(glossary.getId(), glossary);
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
    }

    /**
     * Deletes the GlossaryTerm link rows before the glossary itself, while the terms and their
     * entries are kept.
     */
    public final void removeGlossary(Glossary glossary) {
        glossaries.remove(glossary.getId());
        ModelQueries.delete(GlossaryTerm.class,
                Condition.ofPairs(new String[]{"R_GLOSSARY_ID", glossary.getId()}));
        glossary.delete();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
    }

    public final Glossary getGlossary(String id) {
        if (id == null) return null;
        return glossaries.get(id);
    }

    public final Glossary getGlossaryOf(ChapterElement element) {
        // Reads the element's "glossary" setting; when it is missing the null id makes getGlossary
        // return null.
        return getGlossary(element.getConfigString("glossary", null));
    }
    
    public final List<Glossary> getGlossariesFor(User user) {
        // Filters a snapshot of the values to glossaries the user can edit, sorted by name.
        return new ArrayList<Glossary>(glossaries.values()).stream()
                .filter(g -> g.canEdit(user))
                .sorted(Comparator.comparing(Glossary::getName))
                .collect(Collectors.toList());
    }

    /**
     * A null term means the entry starts a new GLOSSARY term, which is saved and registered first.
     * The entry is attached to its term before it is saved and cached.
     */
    public final void addEntry(Term term, TermEntry entry) {
        if (term == null) {
            term = new Term();
            term.setType(TermType.GLOSSARY);
            term.save();
            addTerm(term);
        }
        term.addTermEntry(entry);
        entry.save();
        termEntries.put(entry.getId(), entry);
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
    }

    /**
     * Clears the term from memory first (term map, every glossary holding it, its cached entries),
     * then deletes link rows and entry rows that reference it, and finally the term row.
     */
    public final void removeTerm(Term term) {
        if (term == null) return;
        terms.remove(term.getId());
        for (Glossary glossary : glossaries.values()) {
            if (glossary.containsTerm(term)) {
                glossary.removeTerm(term);
            }
        }

        for (val entry : term.getTermEntries()) {
            termEntries.remove(entry.getId());
        }

        // One R_TERM_ID condition serves both deletes, because GlossaryTerm and TermEntry rows
        // both use that column for the term.
        val condition = Condition.ofPairs(new String[]{"R_TERM_ID", term.getId()});
        ModelQueries.delete(GlossaryTerm.class, condition);
        ModelQueries.delete(TermEntry.class, condition);
        term.delete();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
    }

    public final Term getTerm(String id) {
        return terms.get(id);
    }

    public final List<Term> getTerms() {
        // Returns a copy, so callers can sort or change the list without touching the cache.
        return new ArrayList<Term>(terms.values());
    }

    public final void addTerm(Term term) {
        terms.put(term.getId(), term);
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
    }

    /**
     * Takes at most one entry per term for the locale, skips terms without one, and sorts the
     * result by name, ignoring case.
     */
    public static List<TermEntry> getEntries(Locale locale) {
        List<TermEntry> entries = new ArrayList<>();
        for (Term term : GlossaryCache.getInstance().getTerms()) {
            TermEntry entry = term.getTermEntry(locale);
            if (entry != null) {
                entries.add(entry);
            }
        }
        entries.sort(new TermEntryComparator());
        return entries;
    }

    public final void linkTerm(String glossaryId, String termId) {
        Glossary glossary = getGlossary(glossaryId);
        if (glossary != null) {
            // The finally block broadcasts even if save() throws; an unknown glossary id does
            // nothing and sends nothing.
            try {
                glossary.addTerm(getTerm(termId));
                glossary.save();
            } finally {
                ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
            }
        }
    }

    public final void unlinkTerm(String glossaryId, String termId) {
        Glossary glossary = getGlossary(glossaryId);
        if (glossary != null) {
            try {
                glossary.removeTerm(getTerm(termId));
                glossary.save();
            } finally {
                ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
            }
        }
    }

    public final TermEntry getEntry(String id) {
        return termEntries.get(id);
    }

    /**
     * Dropping the last entry of a term removes the whole term through removeTerm. The entry was
     * already detached there, so the termEntries.remove(id) below is what takes it out of the
     * cache.
     */
    public final void removeEntry(String id) {
        TermEntry entry = getEntry(id);
        Term term = entry.getTerm();
        term.removeTermEntry(entry);
        entry.delete();
        if (!term.hasTermEntries()) {
            removeTerm(term);
        }
        termEntries.remove(id);
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
    }

    private void load() {
        final Map<String, Glossary> glossaries = new HashMap<>();
        // OR of "R_TYPE != ABBREVIATION" and "R_TYPE is null" keeps rows with no type, and is used
        // for both glossaries and terms.
        val condition = new Condition(ConditionClauseType.OR);
        condition.addNotEqual("R_TYPE", TermType.ABBREVIATION);
        condition.addIsNull("R_TYPE");
        for (Glossary glossary : ModelQueries.findAll(Glossary.class, condition)) {
            glossaries.put(glossary.getId(), glossary);
        }

        final Map<String, Term> terms = new HashMap<>();
        for (Term term : ModelQueries.findAll(Term.class, condition)) {
            terms.put(term.getId(), term);
        }

        final Map<String, List<Term>> glossaryTermMap = new HashMap<>();
        // Link rows for glossaries that were not loaded are skipped, and unknown term ids are
        // dropped from the list.
        for (val t : ModelQueries.findAll(GlossaryTerm.class)) {
            if (glossaries.containsKey(t.getGlossaryId())) {
                List<Term> ts = glossaryTermMap.computeIfAbsent(t.getGlossaryId(), k -> new ArrayList<>());
                Term term = terms.get(t.getTermId());
                if (term != null) ts.add(term);
            }
        }

        // Glossaries without any link row are not touched here.
        for (val entry : glossaryTermMap.entrySet()) {
            Glossary g = glossaries.get(entry.getKey());
            g.setTerms(entry.getValue());
        }

        final Map<String, TermEntry> termEntries = new HashMap<>();
        for (TermEntry entry : ModelQueries.findAll(TermEntry.class)) {
            // Entries whose term was not loaded are left out of both the term and the cache.
            Term term = terms.get(entry.getStringAttribute("R_TERM_ID"));
            if (term != null) {
                term.addTermEntry(entry);
                termEntries.put(entry.getId(), entry);
            }
        }
        this.termEntries = termEntries;
        this.terms = terms;
        this.glossaries = glossaries;
    }

    public final void reload() {
        // load() builds fresh maps and swaps them in when complete.
        load();
    }
}
