package com.zensario.book.glossary;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The name and description of a glossary term in one locale. The owning term is kept in the
 * R_TERM_ID attribute.
 */
public class TermEntry extends Model implements NamedItem {

    private static final long serialVersionUID = -4190388127165213650L;

    private String name;

    private String description;

    private Locale locale;

    /**
     * Not serialized; getGroupId gives null until setTerm links it again.
     */
    private transient Term term;

    @Override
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

    public Locale getLocale() {
        return locale;
    }

    public final void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Term getTerm() {
        return term;
    }

    /**
     * Package-private so that Term.addTermEntry keeps the object and the R_TERM_ID attribute in
     * step; null clears both.
     */
    final void setTerm(Term term) {
        this.term = term;
        setAttribute("R_TERM_ID", term != null ? term.getId() : null);
    }

    public String getTermId() {
        // Read from the attribute, so it works without a loaded term.
        return getStringAttribute("R_TERM_ID");
    }

    /**
     * The group of the owning term, or null when the term is in no group.
     */
    public String getGroupId() {
        // Taken from the loaded term, so an entry whose term is not set reports no group.
        return term != null ? term.getStringAttribute("R_GROUP_ID") : null;
    }

    /**
     * The description split into its lines, one paragraph each; empty when there is none.
     */
    public List<String> getDescriptionValues() {
        List<String> values = new ArrayList<>();
        if (StringUtils.isNotEmpty(description)) {
            // Splits on LF or CRLF; a lone CR stays in the line. String.split drops trailing empty
            // strings, so "a\n\nb\n" gives "a", "" and "b".
            for (String line : description.split("\r?\n")) {
                values.add(line);
            }
        }
        return values;
    }

    /**
     * "id" is the term's id (the tree and the allocations work on terms), "termId" the id of this
     * entry (sent back by the entry form).
     */
    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getTermId());
        json.putString("termId", getId());
        json.putString("type", "TERM");
        json.putString("name", name);
        json.putString("description", description);
        json.putLocale("locale", locale);
        json.putString("groupId", getGroupId());
        return json;
    }
}
