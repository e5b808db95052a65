package com.zensario.book.index;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Scans a {@link BookHolder} for index-related elements and produces JSON or HTML output.
 *
 * <p>The elements of each chapter are scanned in order, delegating index data to an internal
 * {@link IndexGroups}:
 *
 * <ul>
 *   <li>{@code <span class="mark index">} markup is extracted via
 *       {@link #collectMarks(Chapter, ChapterElement)} and forwarded to
 *       {@link IndexGroups#addEntries(String, IndexTarget)}.</li>
 *   <li>The first {@code index} element sets the sort order and supplies the hand-coded
 *       {@code key = target} lines read by {@link #readEntries(ChapterElement)}; scanning
 *       stops there.</li>
 * </ul>
 *
 * <p>A custom {@link LocationFactory} can be supplied to the constructor to produce
 * non-default link targets for mark-based entries.
 *
 * @see IndexGroups
 * @see LocationFactory
 */
public final class IndexBuilder {

    /**
     * Shared across calls, so calling collectGroups twice on one builder adds the book's entries a
     * second time.
     */
    private final IndexGroups groups = new IndexGroups();
    private final LocationFactory locationFactory;
    /**
     * Stays null until an index element is read; IndexGroup.getSortedEntries then falls back to
     * letter by letter.
     */
    private IndexSort sortOrder;

    public IndexBuilder() {
        this(new LocationFactory());
    }

    public IndexBuilder(LocationFactory locationFactory) {
        this.locationFactory = locationFactory;
    }

    /**
     * Builds the index and serialises it as a JSON array of initial-sound groups.
     *
     * @param book the fully-parsed book
     * @return a {@code JsonArray} of group objects, labelled with initial sounds
     */
    public final JsonArray toJsonArray(BookHolder book) {
        JsonArray root = new JsonArray();
        List<IndexGroup> groups = collectGroups(book).getSortedGroups();
        // Each group sorts with the order read from the index element during collectGroups just
        // above.
        groups.forEach(g -> root.addValue(g.toJson(sortOrder)));
        return root;
    }

    /**
     * Builds the index and renders it as HTML: a header linking to each group, followed by
     * the grouped entry listings.
     *
     * @param book the fully-parsed book
     * @return the HTML string, or {@code null} if no index groups were found
     */
    public final String toHtml(BookHolder book) {
        List<IndexGroup> groups = collectGroups(book).getSortedGroups();
        // Only a book with no marks and no hand-coded entries gives null rather than empty markup.
        if (groups.isEmpty()) return null;
        XmlWriter w = new XmlWriter()
                .openTag("div", "class", "initial_sound_panel");
        w.appendText(new IndexGroupListPanel(groups).getText());
        w.openTag("div", "id", "index_entries", "class", "initial_sound_content");
        for (IndexGroup g : groups) {
            // The header panel and these group panels come from the same list, so every header
            // link has a matching heading.
            w.appendText(new IndexGroupPanel(g, sortOrder).getText());
        }
        w.openTag("/div");
        w.openTag("/div");
        return w.toString();
    }

    /**
     * Traverses the book's chapters and builds a populated {@code IndexGroups}.
     *
     * <p>Chapters are iterated in order; for each chapter, elements are iterated. The first
     * {@code index} element found causes parsing of hand-coded entries, after which
     * iteration stops. All other elements have their {@code <span class="mark index">} marks
     * extracted. If no {@code index} element is found in any chapter, the returned groups
     * contain only mark-based entries.
     *
     * @param book the parsed book
     * @return an {@code IndexGroups} populated from the book content
     */
    public final IndexGroups collectGroups(BookHolder book) {
        // Step 1: Scan all the chapters to collect groups and entries
        for (Chapter chapter : book.getChapters()) {
            for (ChapterElement element : book.getChapterElements(chapter)) {
                // Returning here means marks in elements after the index element, and in later
                // chapters, are never collected.
                if ("index".equals(element.getType())) {
                    // Step 2: Check if there are any hand coded entries
                    readSortOrder(element);
                    // Hand-coded lines can only attach to entries collected so far, so marks must
                    // be gathered before this runs.
                    readEntries(element);
                    return groups;
                } else {
                    collectMarks(chapter, element);
                }
            }
        }
        return groups;
    }

    private void readSortOrder(ChapterElement indexElement) {
        String attr = indexElement.getConfigString("index_sort", null);
        this.sortOrder = "word_by_word".equals(attr) ? IndexSort.WORD_BY_WORD : IndexSort.LETTER_BY_LETTER;
    }

    private void readEntries(ChapterElement indexElement) {
        String content = indexElement.getContent();

        // Blank content has nothing to read
        if (StringUtils.isBlank(content)) return;

        boolean isMainIndex = true;
        for (String line : content.split("\n")) {
            // The "#see" marker is skipped; lines are main see targets until "#see_also" switches
            // the mode.
            if (StringUtils.isBlank(line) || line.equals("#see")) continue;
            if (line.equals("#see_also")) {
                isMainIndex = false;
                continue;
            }

            // A line with no "=" or with more than one is skipped, so a target may not contain
            // "=".
            String[] parts = line.split("=");
            if (parts.length != 2) {
                continue;
            }

            String entryKey = parts[0].trim();
            String target = parts[1].trim();

            // findEntry creates missing entries and groups, so a see line for an unmarked term
            // still adds it to the index.
            IndexEntry entry = this.groups.findEntry(entryKey);
            if (entry != null) {
                if (isMainIndex) {
                    entry.setSeeTarget(target);
                } else {
                    entry.setSeeAlso(target);
                }
            }
        }
    }

    private void collectMarks(Chapter chapter, ChapterElement element) {
        String text = textOf(element);
        if (text == null) return;

        String exp = "<span class=\"mark index\">";
        int start = 0;
        // Scans every mark in the element; start moves past each opening tag so the same mark is
        // never read twice.
        while ((start = text.indexOf(exp, start)) != -1) {
            start = start + exp.length();
            int p2 = text.indexOf("</span>", start);
            // An opening tag with no closing tag ends the scan for this element.
            if (p2 == -1) return;

            String group = text.substring(start, p2);
            if (StringUtils.isNotBlank(group)) {
                // Every mark in one element gets its own target, all pointing at that element.
                IndexTarget target = this.locationFactory.createTarget(chapter, element);
                this.groups.addEntries(group, target);
            }
        }
    }

    private static String textOf(ChapterElement element) {
        String text = null;
        // Only text, tables and image captions are scanned; a caption omitted from output is not
        // indexed.
        if (element.isText() || element.isTable()) {
            text = element.getContent();
        } else if (element.isImage() && !element.getConfigBoolean("omit_caption", false)) {
            text = element.getConfigString("caption", null);
        }
        return text;
    }
}
