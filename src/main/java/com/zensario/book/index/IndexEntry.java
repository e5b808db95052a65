package com.zensario.book.index;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.WritingMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single entry in a book index, corresponding to either a main term or a
 * subentry at any depth of nesting.
 * <p>
 * Each entry has a display {@link #name}, an optional {@link #sortKey} used for
 * ordering, and a set of {@link IndexTarget locations} naming where in the book
 * the term appears. Entries may also reference another entry, via
 * {@link #formatSee()}, rather than having locations of their own.
 */
public class IndexEntry implements Comparable {

    private final String name;
    private String sortKey;
    private String styles;

    /**
     * Keyed by the raw child name, so a second mark with the same name reuses the existing child.
     */
    private final Map<String, IndexEntry> children = new HashMap<>();
    private final List<IndexTarget> locations = new ArrayList<>();

    private String seeTarget;
    private String seeAlso;

    private final WritingMode writingMode;

    IndexEntry(String name) {
        this(name, null);
    }

    IndexEntry(String name, String styles) {
        // Text after an unescaped "@" is the sort key; with no "@" the name doubles as the key.
        if (name.contains("@")) {
            List<String> parts = TextUtils.splitEscaped(name, '@');
            // When the split yields one part the name doubles as the sort key.
            if (parts.size() == 1) {
                this.name = parts.get(0);
                this.sortKey = parts.get(0);
            } else {
                this.name = parts.get(0);
                this.sortKey = parts.get(1);
            }
        } else {
            this.name = name;
            this.sortKey = name;
        }
        this.styles = styles;
        NumberingContext context = NumberingContext.currentContext();
        // The writing mode is captured from the context current at construction and later decides
        // how formatLocations renders targets.
        this.writingMode = context.getWritingMode();
    }

    public String formatName() {
        String result = TextMode.HTML.get(name);
        if (styles != null) {
            // Styles nest in a fixed order, so "cib" gives <b><i><code>name</code></i></b>.
            if (styles.contains("c")) result = "<code>" + result + "</code>";
            if (styles.contains("i")) result = "<i>" + result + "</i>";
            if (styles.contains("b")) result = "<b>" + result + "</b>";
        }
        return result;
    }

    final void setStyles(String styles) {
        this.styles = styles;
    }

    public final boolean hasSeeTarget() {
        return this.seeTarget != null;
    }

    public final String formatSee() {
        // "_x" gives "See under x"; "\_x" drops the backslash and gives "See _x".
        if (this.seeTarget.startsWith("_")) {
            return "<i>See under</i> " + TextMode.HTML.get(this.seeTarget.substring(1));
        } else if (this.seeTarget.startsWith("\\_")) {
            return "<i>See</i> " + TextMode.HTML.get(this.seeTarget.substring(1));
        }
        return "<i>See</i> " + TextMode.HTML.get(this.seeTarget);
    }

    public final void setSeeTarget(String seeTarget) {
        this.seeTarget = seeTarget;
    }

    public final void setSeeAlso(String seeAlso) {
        this.seeAlso = seeAlso;
    }

    public final List<IndexEntry> getSortedChildren() {
        // Children are always ordered letter by letter here, whatever sort the index element
        // chose.
        return sortedChildren(IndexSort.LETTER_BY_LETTER);
    }

    /**
     * Normalises {@code sortKey} for the given sort order. The key is lower-cased; for
     * {@link IndexSort#LETTER_BY_LETTER} commas become {@code 111} and spaces are removed,
     * for {@link IndexSort#WORD_BY_WORD} commas become {@code " 111"}. Slashes, hyphens and
     * curly quotation marks are removed in both cases.
     *
     * @param sort the sort order in effect
     */
    final void applySortKey(IndexSort sort) {
        // This rewrites sortKey in place, so calling it again reapplies the rules to the already
        // normalised key.
        this.sortKey = sortKey.toLowerCase();
        if (sort == IndexSort.LETTER_BY_LETTER) {
            // Replacing a comma with "111" makes "a, b" compare as "a111b" rather than on the
            // punctuation.
            sortKey = sortKey.replace(",", "111");
            sortKey = sortKey.replace(" ", "");
        } else {
            sortKey = sortKey.replace(",", " 111");
        }
        sortKey = sortKey.replaceAll("(/|-|’|“|‘)", "");
    }

    private List<IndexEntry> sortedChildren(IndexSort sort) {
        ArrayList<IndexEntry> children = new ArrayList<>(this.children.values());
        for (IndexEntry e : children) {
            e.applySortKey(sort);
        }
        Collections.sort(children);
        if (this.seeAlso != null) {
            // The see-also entry is added after sorting so it always comes last.
            children.add(new SeeAlsoEntry(this.seeAlso));
        }
        return children;
    }

    final IndexEntry getOrCreateChild(String name) {
        IndexEntry e = children.get(name);
        if (e == null) {
            e = new IndexEntry(name);
            children.put(name, e);
        }
        return e;
    }

    public final JsonObject toJson(IndexSort sort) {
        JsonObject o = new JsonObject();
        o.putString("name", name);
        if (!locations.isEmpty()) {
            // Every location is an AnchorTarget or a range of them; a range gives the anchor it
            // starts at.
            o.putArray("locations", array -> locations.forEach(t -> array.addString(((AnchorTarget) (t instanceof IndexRangeTarget range
                    ? range.getStart() : t)).getAnchor())));
        }
        List<IndexEntry> children = sortedChildren(sort);
        if (!children.isEmpty()) {
            o.putArray("entries", array -> children.forEach(c -> array.addValue(c.toJson(sort))));
        }
        return o;
    }

    final List<IndexTarget> getLocations() {
        return locations;
    }

    final void addLocation(IndexTarget target) {
        // Skip a target that matches one already recorded
        for (IndexTarget t : locations) {
            // Relies on isSameAs; the base IndexTarget always returns false, so only subclasses
            // that override it are ever collapsed.
            if (t != null && t.isSameAs(target)) return;
        }
        locations.add(target);
    }

    public String formatLocations() {
        StringBuilder sb = new StringBuilder();
        for (IndexTarget t : locations) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // Image, table and note modes append a suffix letter to the key before formatting,
            // e.g. key "12" in TABLE mode formats "12t".
            if (writingMode == WritingMode.IMAGE) {
                sb.append(t.format(t.getKey() + "f"));
            } else if (writingMode == WritingMode.TABLE) {
                sb.append(t.format(t.getKey() + "t"));
            } else if (writingMode == WritingMode.NOTE) {
                sb.append(t.format(t.getKey() + "n"));
            } else {
                sb.append(t.getText());
            }
        }
        return sb.toString();
    }

    /**
     * Orders entries by their sort key.
     */
    @Override
    public int compareTo(Object o) {
        IndexEntry e = (IndexEntry) o;
        // Compares raw strings after applySortKey, so the order is by UTF-16 code unit, not locale
        // collation.
        return sortKey.compareTo(e.sortKey);
    }
}
