package com.zensario.book.glossary;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A glossary term, holding one entry per locale, or an abbreviation, whose name and description
 * are kept in its json. The term's group is kept in the R_GROUP_ID attribute.
 */
public class Term extends Model implements NamedItem {

    private static final long serialVersionUID = 7731948226573095142L;

    private TermType type;

    /**
     * Holds "name" and "description" for abbreviations; a glossary term keeps these in its
     * entries.
     */
    private JsonObject json;

    /**
     * Not serialized; after deserialization the term has no entries until they are added again.
     */
    private transient List<TermEntry> termEntries;

    public TermType getType() {
        return type;
    }

    public final void setType(TermType type) {
        this.type = type;
    }

    public JsonObject getJson() {
        // Created on first use so callers can write into it. getName and toJson read the field
        // directly and so never create it.
        if (json == null) {
            json = new JsonObject();
        }
        return json;
    }

    public final void setJson(JsonObject json) {
        this.json = json;
    }

    /**
     * An abbreviation's name from its json; a glossary term is named by its first entry.
     */
    @Override
    public String getName() {
        // A name in the json wins even when the term also has entries.
        if (json != null && json.getString("name") != null) {
            return json.getString("name");
        }
        List<TermEntry> entries = getTermEntries();
        // The first entry in insertion order, whatever its locale; null when there are none.
        return entries.isEmpty() ? null : entries.get(0).getName();
    }

    public List<TermEntry> getTermEntries() {
        if (termEntries == null) {
            termEntries = new ArrayList<>();
        }
        return termEntries;
    }

    public final void addTermEntry(TermEntry entry) {
        // The owner is set even when an equal entry is already present, so that entry is not added
        // again but its R_TERM_ID still points here. A null entry throws.
        entry.setTerm(this);
        if (!getTermEntries().contains(entry)) {
            getTermEntries().add(entry);
        }
    }

    public final void removeTermEntry(TermEntry entry) {
        getTermEntries().remove(entry);
    }

    public boolean hasTermEntries() {
        return !getTermEntries().isEmpty();
    }

    /**
     * The entry written in the given locale, or null.
     */
    public TermEntry getTermEntry(Locale locale) {
        // A null locale matches nothing, not even entries that have no locale.
        if (locale == null) {
            return null;
        }
        for (TermEntry entry : getTermEntries()) {
            // Locale.equals compares language, country and variant, so "de" does not match an
            // entry in "de_DE".
            if (locale.equals(entry.getLocale())) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject obj = new JsonObject();
        obj.putString("id", getId());
        obj.putEnum("type", type);
        obj.putString("name", getName());
        // Only the json description is sent, so a glossary term usually has none here.
        obj.putString("description", json != null ? json.getString("description") : null);
        obj.putString("groupId", getStringAttribute("R_GROUP_ID"));
        return obj;
    }
}
