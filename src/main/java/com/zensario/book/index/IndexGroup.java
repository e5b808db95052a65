package com.zensario.book.index;

import com.zensario.base.tool.text.TextPair;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a group of index entries that share the same initial sound and appear
 * under the same heading on an index page.
 * <p>
 * {@code IndexGroup} also handles sorting the entries.
 */
public final class IndexGroup implements Comparable {

    private final String id;
    private final String label;
    private final Map<String, IndexEntry> entries = new HashMap<>();

    private final Map<String, IndexRangeTarget> openRanges = new HashMap<>();

    IndexGroup(String label) {
        // The id is random, so header link targets differ between runs.
        this.id = AppUtils.generateRandomHex();
        this.label = label;
    }

    /**
     * Resolves a raw entry path, such as {@code main:sub}, to its {@link IndexEntry},
     * creating missing entries along the way and applying any style markers.
     * Called from {@link IndexGroups#findEntry(String)}.
     *
     * @param line  raw index entry text
     * @return the matching {@link IndexEntry}, or {@code null} if none was resolved
     * @see IndexGroups#findEntry(String)
     */
    final IndexEntry getEntry(String line) {
        line = line.trim();
        return resolvePath(line);
    }

    /*
     * Adds a location to the entry named by the line. A trailing '(' opens a range
     * starting at the target, a trailing ')' closes the open range of the same name.
     * "\(" and "\)" stand for literal parentheses.
     */
    final void addLocation(String line, IndexTarget target) {
        line = line.trim();

        // A trailing ')' closes a range only when the line has no '('; "x(5)" is an ordinary entry
        // name.
        if (line.endsWith(")") && line.indexOf('(') == -1) {
            // e.g. '5)' or '...)', but not '(5)' or '(.1.)'
            if (!line.endsWith("\\)")) {
                // Close the open range of this name, if any
                IndexRangeTarget start = this.openRanges.remove(
                        line.substring(0, line.length() - 1)
                );

                // A close with no matching open range adds nothing and still returns.
                if (start != null) start.setEnd(target);
                return;
            }

            // Escaped literal ')'
            line = line.substring(0, line.length() - 2) + ")";
        }

        boolean isStart = false;
        if (line.endsWith("(")) {
            if (line.endsWith("\\(")) {
                // Escaped literal '('
                line = line.substring(0, line.length() - 2) + "(";
            } else {
                // Opens a range
                line = line.substring(0, line.length() - 1);
                // The '(' is removed before the lookup, so the range is keyed by the same name its
                // closing line carries without ')'.
                isStart = true;
            }
        }

        IndexEntry entry = resolvePath(line);
        if (entry != null) {
            if (isStart) {
                IndexRangeTarget range = new IndexRangeTarget(target);
                // A second open of the same name replaces the first, which can then no longer be
                // closed.
                this.openRanges.put(line, range);
                // The range is added before its end is known; its text follows setEnd whenever the
                // close comes.
                entry.addLocation(range);
            } else {
                entry.addLocation(target);
            }
        }
    }

    private IndexEntry resolvePath(String line) {
        if (line.contains(":")) {
            IndexEntry current = null;
            // Splits "main:sub:leaf" into a path; an escaped ':' stays inside its segment.
            List<String> path = TextUtils.splitEscaped(line, ':');
            for (String part : path) {
                current = resolveChild(current, part);
            }
            return current;
        }

        return resolveChild(null, line);
    }

    private IndexEntry resolveChild(IndexEntry parent, String part) {
        // A suffix in braces carries the style flags for this segment.
        part = part.trim();
        String styles = null;
        // "term{bi}" yields the name "term" with the style flags "bi".
        if (part.contains("{")) {
            TextPair pair = TextUtils.parseBracedParts(part, '{', '}');
            part = pair.getFirst();
            styles = pair.getSecond();
        }

        IndexEntry child;
        if (parent == null) {
            child = this.entries.get(part);
            if (child == null) {
                child = new IndexEntry(part, styles);
                this.entries.put(part, child);
            }
        } else {
            child = parent.getOrCreateChild(part);
        }

        // Later style flags replace earlier ones, so the last styled mark for an entry wins.
        if (styles != null) child.setStyles(styles);
        return child;
    }

    public final String getId() {
        return id;
    }

    public final String getLabel() {
        return label;
    }

    public final List<IndexEntry> getSortedEntries(IndexSort sort) {
        // Null falls back to letter by letter, which covers the case where no index element set an
        // order.
        if (sort == null) sort = IndexSort.LETTER_BY_LETTER;

        ArrayList<IndexEntry> values = new ArrayList<>(this.entries.values());
        for (IndexEntry e : values) {
            e.applySortKey(sort);
        }
        Collections.sort(values);
        return values;
    }

    public final JsonObject toJson(IndexSort sort) {
        JsonObject o = new JsonObject();
        o.putString("name", label);
        List<IndexEntry> entries = this.getSortedEntries(sort);
        if (!entries.isEmpty()) {
            o.putArray("entries", array -> {
                entries.forEach(e -> {
                    array.addValue(e.toJson(sort));
                });
            });
        }
        return o;
    }

    /**
     * Orders the "Symbols" group first, then "Numbers", then the rest by label.
     */
    @Override
    public final int compareTo(Object o) {
        IndexGroup g = (IndexGroup) o;
        if ("Symbols".equals(label)) {
            // This compares two "Symbols" groups as -1 both ways, but the keyed map holds only one
            // group per label.
            return -1;
        } else if ("Symbols".equals(g.label)) {
            return 1;
        } else if ("Numbers".equals(label)) {
            return -1;
        } else if ("Numbers".equals(g.label)) {
            return 1;
        } else {
            return label.compareTo(g.label);
        }
    }
}
