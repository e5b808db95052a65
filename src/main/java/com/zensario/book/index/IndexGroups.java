package com.zensario.book.index;

import com.zensario.base.tool.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Sorted collection of {@link IndexGroup}s for a full book index.
 * <p>
 * Entries from marks and from hand-coded {@code index} content land in a group keyed
 * by initial sound. This class delegates to the correct {@code IndexGroup}, and manages
 * sorting of the groups.
 */
public final class IndexGroups {

    /**
     * One group per key; the TreeMap order is replaced by getSortedGroups, which uses
     * IndexGroup.compareTo.
     */
    private final Map<String, IndexGroup> groupsByKey = new TreeMap<>();

    public final List<IndexGroup> getSortedGroups() {
        ArrayList<IndexGroup> groups = new ArrayList<>(groupsByKey.values());
        Collections.sort(groups);
        return groups;
    }

    /**
     * Parses {@code text} as one or more semicolon-separated index entries and adds each
     * to the appropriate group, keyed by initial sound and linked to {@code target}.
     * HTML entities (e.g. {@code &amp;}, {@code &#8212;}) are decoded before parsing.
     * Called during mark extraction ({@link IndexBuilder#collectMarks}).
     *
     * @param text   one or more entry strings, optionally semicolon-separated
     * @param target the location where the entry was marked
     * @see IndexGroup#addLocation(String, IndexTarget)
     */
    public final void addEntries(String text, IndexTarget target) {
        // Unescaping first lets a ';' that came from an entity split entries like a typed one.
        text = StringEscapeUtils.unescapeHtml4(text);
        if (text.contains(";")) {
            // "a;b" links both entries to the same target; an escaped ';' stays in its entry.
            List<String> groups = TextUtils.splitEscaped(text, ';');
            groups.forEach(text2 -> {
                addToGroup(text2, target);
            });
            return;
        }

        addToGroup(text, target);
    }

    private void addToGroup(String text, IndexTarget target) {
        text = text.trim();
        String key = groupKey(text);
        // Text with no usable label is dropped without error.
        if (key == null) return;

        IndexGroup group = groupsByKey.get(key);
        if (group == null) {
            group = new IndexGroup(key);
            groupsByKey.put(key, group);
        }
        group.addLocation(text, target);
    }

    public final boolean isEmpty() {
        return groupsByKey.isEmpty();
    }

    public final IndexEntry findEntry(String text) {
        text = text.trim();

        String key = groupKey(text);
        if (key == null) return null;

        IndexGroup group = this.groupsByKey.get(key);
        if (group == null) {
            // Creates the group even though no mark used it, so hand-coded lines can add new
            // headings.
            group = new IndexGroup(key);
            this.groupsByKey.put(key, group);
        }
        return group.getEntry(text);
    }

    /**
     * Derives the {@link IndexGroup} key for the given entry string.
     * The key is the {@link TextUtils#indexLabel(String)} of the text, read after the
     * {@code @} when it comes before any {@code :}. Tense (double) Hangul consonants are
     * grouped under their plain consonant.
     *
     * @param text raw entry string
     * @return the group key, or {@code null} if the entry cannot be assigned
     */
    private static String groupKey(String text) {
        text = text.trim();
        if (text.contains("@")) {
            int l1 = text.indexOf(':');
            int l2 = text.indexOf('@');
            // '@' before any ':' (or no ':' at all) marks a top-level sort key, so the group comes
            // from the key's first letter; an '@' inside a subentry does not change the group.
            boolean stripSortKey = l1 == -1 || l2 < l1;
            if (stripSortKey) {
                // group a top-level entry by the text after its '@'
                text = text.substring(l2 + 1);
            }
        }

        String label = TextUtils.indexLabel(text);
        if (label == null) return null;

        // Tense consonants share the group of their plain consonant
        final Map<String, String> NORMALIZE_DOUBLE_KEY = Map.of(
                "\u3132", "\u3131", "\u3138", "\u3137", "\u3143", "\u3142", "\u3146", "\u3145", "\u3149", "\u3148"
        );
        return NORMALIZE_DOUBLE_KEY.getOrDefault(label, label);
    }
}
