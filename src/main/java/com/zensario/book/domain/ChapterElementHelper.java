/*
 * Looks up ChapterElement records through ModelQueries and derives display text, diff strategies
 * and per-element settings from them. Most cross-book lookups share one probe pattern: remember
 * the caller's Book from RequestContext, then for indexes 0 to 9 put a new Book(idx) there, run
 * the query and remove it again in a finally block, and finally put the caller's Book back.
 * findElementCached also keeps a shared concurrent map from element id to the index that matched,
 * which clearCache empties. The remaining helpers read element config keys such as caption,
 * omit_caption, alt, layout and section_view, or pick a Differ subclass from the element's
 * StyleType.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.diff.BlockDiffer;
import com.zensario.base.tool.diff.Differ;
import com.zensario.base.tool.diff.DifferOriginType;
import com.zensario.base.tool.diff.HtmlTableDiffer;
import com.zensario.base.tool.diff.LineDiffer;
import com.zensario.base.tool.diff.TextDiffer;
import com.zensario.base.tool.diff.UnsupportedDiffer;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.BookUtils;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.SortType;
import com.zensario.model.executor.BatchBuilder;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class ChapterElementHelper {

    // element id -> index of the book it was found in; Integer.MAX_VALUE marks "not found in any book"
    private static final Map<String, Integer> bookIndexCache = new ConcurrentHashMap<>();

    public static Book bookOf(ChapterElement element) {
        Chapter chapter = element.getChapter();
        return chapter.getBook();
    }

    public static ChapterElement findElement(String id) {
        return ModelQueries.findById(ChapterElement.class, id);
    }

    /**
     * Finds an element by id, remembering which probe index matched so that later calls for the
     * same id try that index first instead of scanning all ten.
     */
    public static ChapterElement findElementCached(String elementId) {
        // Outside a Tomcat deployment there is no probing and no caching; this is a plain lookup.
        if (!AppUtils.isTomcatDeployment()) {
            return findElement(elementId);
        }

        // Captured so the outer finally can restore it, because each probe replaces and then
        // removes the Book held in the request context.
        Book book = RequestContext.getModel(Book.class);
        try {
            if (bookIndexCache.containsKey(elementId)) {
                int idx = bookIndexCache.get(elementId);
                // A cached MAX_VALUE returns null without any query, so an id that was missing
                // once stays missing until clearCache runs.
                if (idx == Integer.MAX_VALUE) {
                    return null;
                }

                // This Book is removed again before the probe loop or the return.
                try {
                    RequestContext.cacheModel(new Book(idx));
                    ChapterElement found = findElement(elementId);
                    if (found != null) {
                        return found;
                    } else {
                        // The cached index no longer yields the element, so the entry is dropped
                        // and the full scan below runs.
                        bookIndexCache.remove(elementId);
                    }
                } finally {
                    RequestContext.removeModel(Book.class);
                }
            }

            int idx = 0;
            // Tries indexes 0 to 9 in order; the first hit is cached with its index and returned.
            while (idx < 10) {
                try {
                    RequestContext.cacheModel(new Book(idx));
                    ChapterElement found = findElement(elementId);
                    if (found != null) {
                        bookIndexCache.put(elementId, idx);
                        return found;
                    }
                } finally {
                    RequestContext.removeModel(Book.class);
                }

                idx++;
            }

            // Records the miss so later calls skip all ten queries.
            bookIndexCache.put(elementId, Integer.MAX_VALUE);
            return null;
        } finally {
            // Only a Book that existed before the call is put back; when there was none, the
            // request is left without one.
            if (book != null) {
                RequestContext.cacheModel(book);
            }
        }
    }

    /**
     * Same ten-index scan as findElementCached, but with no deployment check and no cache, and
     * each probe uses findElementByElementId, so it also matches on R_CHAPTER_ELEMENT_ID.
     */
    public static ChapterElement findElementInAnyBook(String elementId) {
        Book book = RequestContext.getModel(Book.class);
        try {
            int idx = 0;
            while (idx < 10) {
                try {
                    RequestContext.cacheModel(new Book(idx));

                    ChapterElement found = findElementByElementId(elementId);
                    if (found != null) {
                        return found;
                    }
                } finally {
                    RequestContext.removeModel(Book.class);
                }
                idx++;
            }
            return null;
        } finally {
            if (book != null) {
                RequestContext.cacheModel(book);
            }
        }
    }

    public static ChapterElement findElementByKey(String key) {
        return ModelQueries.findFirst(ChapterElement.class, key);
    }

    /**
     * Scans indexes 0 to 9 and returns the first element matching both key and bookId; the loop
     * index only selects which Book sits in the request context, while bookId is passed to every
     * query unchanged.
     */
    public static ChapterElement findElementInBook(String key, int bookId) {
        Book book = RequestContext.getModel(Book.class);
        try {
            int idx = 0;
            while (idx < 10) {
                try {
                    RequestContext.cacheModel(new Book(idx));

                    ChapterElement found = ModelQueries.findFirst(ChapterElement.class, key, bookId);
                    if (found != null) {
                        return found;
                    }
                } finally {
                    RequestContext.removeModel(Book.class);
                }
                idx++;
            }
        } finally {
            if (book != null) {
                RequestContext.cacheModel(book);
            }
        }

        return null;
    }

    public static List<ChapterElement> findElements(Consumer<Condition> filter) {
        return ModelQueries.findAll(ChapterElement.class, filter);
    }

    /**
     * Collects every match across the ten probes into one list. Outside Tomcat it runs a single
     * query instead.
     */
    public static List<ChapterElement> findElementsAcrossBooks(Consumer<Condition> filter) {
        if (!AppUtils.isTomcatDeployment()) {
            List result = ModelQueries.findAll(ChapterElement.class, filter);
            return result;
        }

        List<ChapterElement> finalResult = new ArrayList<>();
        Book book = RequestContext.getModel(Book.class);
        try {
            int idx = 0;
            while (idx < 10) {
                try {
                    RequestContext.cacheModel(new Book(idx));

                    List result = ModelQueries.findAll(ChapterElement.class, filter);
                    if (!result.isEmpty()) {
                        // Lists from different probes are appended as they are, so the result
                        // keeps probe order and nothing is deduplicated.
                        finalResult.addAll(result);
                    }
                } finally {
                    RequestContext.removeModel(Book.class);
                }

                idx++;
            }

            return finalResult;
        } finally {
            if (book != null) {
                RequestContext.cacheModel(book);
            }
        }
    }

    /**
     * Fetches elements whose R_ID is in idSet, probing indexes 0 to 9 and stopping early once
     * everything has been found. Empty input returns the immutable empty list without touching the
     * request context.
     */
    public static List<ChapterElement> findElementsByIdSet(Set<String> idSet) {
        if (idSet.isEmpty()) {
            return Collections.emptyList();
        }

        // A working copy: ids are removed from it as they are found, so the caller's set is never
        // changed.
        Set<String> hashSet = new HashSet<>(idSet);

        List<ChapterElement> result = new ArrayList<>();
        Book book = RequestContext.getModel(Book.class);
        try {
            int idx = 0;
            while (idx < 10) {
                try {
                    RequestContext.cacheModel(new Book(idx));

                    // Later probes query only the ids not yet found, because hashSet shrinks after
                    // each hit.
                    List<ChapterElement> found = ModelQueries.findAll(ChapterElement.class, condition -> condition.addInValues("R_ID", hashSet));
                    if (!found.isEmpty()) {
                        result.addAll(found);

                        for (ChapterElement ce : found) {
                            hashSet.remove(ce.getId());
                        }

                        // The early stop compares the count of elements found with the count of
                        // ids requested. For example, with 3 ids, finding 2 at index 0 and 1 at
                        // index 1 ends the loop after index 1.
                        if (idSet.size() == result.size()) {
                            break;
                        }
                    }
                } finally {
                    RequestContext.removeModel(Book.class);
                }

                idx++;
            }
        } finally {
            if (book != null) {
                RequestContext.cacheModel(book);
            }
        }

        return result;
    }

    public static List<ChapterElement> findElementsByIdArray(String[] values) {
        return ModelQueries.findByIds(ChapterElement.class, values);
    }

    /**
     * Tries the primary id first, then falls back to the first row whose R_CHAPTER_ELEMENT_ID
     * equals the argument, in findSorted order; null if neither matches.
     */
    public static ChapterElement findElementByElementId(String elementId) {
        ChapterElement result = findElement(elementId);
        if (result == null) {
            List<ChapterElement> found = ModelQueries.findSorted(ChapterElement.class, Condition.ofPairs(new String[]{"R_CHAPTER_ELEMENT_ID", elementId}));
            if (!found.isEmpty()) {
                result = found.get(0);
            }
        }

        return result;
    }

    public static void forEachElement(Consumer<Condition> conditionConsumer, Consumer<ChapterElement> action) {
        ModelQueries.forEach(ChapterElement.class, conditionConsumer, action);
    }

    public static void forEachElementLazy(Consumer<Condition> conditionConsumer, Consumer<ChapterElement> action) {
        ModelQueries.forEachDesc(ChapterElement.class, conditionConsumer, action);
    }

    public static void forEachElementSorted(Consumer<Condition> conditionConsumer, Consumer<ChapterElement> action, SortType sortType) {
        ModelQueries.forEachSorted(ChapterElement.class, conditionConsumer, action, sortType);
    }

    public static void updateElement(String idStart, String fromTable, String toTable, String elementId) {
        ModelQueries.moveLinked(ChapterElement.class, idStart, fromTable, toTable, elementId);
    }

    public static void executeElementQuery(BatchBuilder builder, Consumer<Condition> conditionConsumer) {
        builder.addModel(ChapterElement.class, conditionConsumer);
    }

    /**
     * Returns the text that represents an element: an image's non-blank caption config, a table's
     * non-blank caption, a code block's title, or otherwise the raw content. The chosen text is
     * then passed through TextMode.apply with the given modes.
     */
    public static String getElementText(ChapterElement element, TextMode... modes) {
        if (element == null) {
            throw new NullPointerException("element_is_null");
        }

        String result = null;

        if (element.isImage()) {
            String caption = element.getConfigString("caption", null);
            if (StringUtils.isNotBlank(caption)) {
                result = caption;
            }
        } else if (element.isTable()) {
            // Only a caption tag that is the first child of the first parsed node counts; its
            // inner HTML is kept unescaped.
            Node html = new HtmlParser(element.getContent()).parse();
            Node table = html.firstChild();
            if (table != null) {
                Node caption = table.firstChild();
                if (caption != null && caption.getTagName().equals("caption")) {
                    String value = caption.innerHtml();
                    if (StringUtils.isNotBlank(value)) {
                        result = value;
                    }
                }
            }
        } else if (element.isCode()) {
            String content = element.getContent();
            // The title runs from just after the 9-character prefix up to the first ")\n". For
            // example, "$r_title(Intro)\nbody" gives end 14, then "$r_title(Intro", then "Intro".
            // Without ")\n", indexOf returns -1 and no title is taken.
            if (content != null && content.startsWith("$r_title(")) {
                int end = content.indexOf(")\n");
                if (end > 0) {
                    result = content.substring(0, end).substring(9);
                }
            }
        } else {
            result = element.getContent();
        }

        // Null results skip the modes, so callers can receive null for images without a caption,
        // tables without one, and code without a title.
        if (result != null) {
            result = TextMode.apply(result, modes);
        }

        return result;
    }

    /**
     * True only when the differ chosen from newElement's style and the differ chosen from
     * elementFromRecent's style are the same class and neither is UnsupportedDiffer. For example,
     * a TABLE against an ORDERED_LIST gives HtmlTableDiffer against LineDiffer, so the result is
     * false.
     */
    public static boolean isSameDiffKind(ChapterElement newElement, ChapterElement elementFromRecent) {
        Differ old = createDiff(newElement, elementFromRecent, DifferOriginType.OLD);
        Differ recent = diffWithRecent(newElement, elementFromRecent);

        if (recent.getClass() != old.getClass()) {
            return false;
        } else if (recent instanceof UnsupportedDiffer) {
            return false;
        } else if (old instanceof UnsupportedDiffer) {
            return false;
        } else {
            return true;
        }
    }

    public static Differ diffWithRecent(ChapterElement newElement, ChapterElement elementFromRecent) {
        return createDiff(newElement, elementFromRecent, DifferOriginType.RECENT);
    }

    /**
     * originType only decides whose StyleType picks the differ: the first argument for OLD, the
     * second otherwise. Both contents are always passed, first then second. Object and image
     * styles get UnsupportedDiffer; both list styles share LineDiffer; any other style falls
     * through to TextDiffer.
     */
    private static Differ createDiff(ChapterElement oldContent, ChapterElement newContent, DifferOriginType originType) {
        StyleType styleType;
        if (originType == DifferOriginType.OLD) {
            styleType = oldContent.getStyleType();
        } else {
            styleType = newContent.getStyleType();
        }
        if (styleType.isObjectType()) {
            return new UnsupportedDiffer();
        } else if (styleType == StyleType.IMAGE) {
            return new UnsupportedDiffer();
        } else if (styleType == StyleType.TABLE) {
            return new HtmlTableDiffer(oldContent.getContent(), newContent.getContent());
        } else if (styleType == StyleType.ORDERED_LIST) {
            return new LineDiffer(oldContent.getContent(), newContent.getContent());
        } else if (styleType == StyleType.UNORDERED_LIST) {
            return new LineDiffer(oldContent.getContent(), newContent.getContent());
        } else if (styleType == StyleType.DEFINITION_LIST) {
            return new BlockDiffer(oldContent.getContent(), newContent.getContent());
        } else {
            return new TextDiffer(oldContent.getContent(), newContent.getContent());
        }
    }

    /**
     * Compares image captions only when recentContent is an IMAGE; any other style gives
     * UnsupportedDiffer.
     */
    public static Differ diffImageCaption(ChapterElement newContent, ChapterElement recentContent) {
        StyleType styleType = recentContent.getStyleType();
        if (styleType == StyleType.IMAGE) {
            String from = "";
            // A caption is treated as empty when omit_caption is exactly the string "true" or when
            // no caption is set, so hiding a caption appears as deleting its text.
            if (!"true".equals(recentContent.getConfigString("omit_caption", null))) {
                String templateFrom = recentContent.getConfigString("caption", null);
                if (templateFrom != null) {
                    from = templateFrom;
                }
            }

            String to = "";
            if (!"true".equals(newContent.getConfigString("omit_caption", null))) {
                String templateTo = newContent.getConfigString("caption", null);
                if (templateTo != null) {
                    to = templateTo;
                }
            }

            // The new element's caption goes first and the recent one second.
            return new TextDiffer(to, from);
        } else {
            return new UnsupportedDiffer();
        }
    }

    /**
     * Only HEADING1 elements read section_view; every other style yields SectionView.NONE no
     * matter what is configured.
     */
    public static SectionView getSectionView(ChapterElement element) {
        StyleType styleType = element.getStyleType();
        if (styleType != StyleType.HEADING1) {
            return SectionView.NONE;
        }
        String value = element.getConfigString("section_view", null);
        return SectionView.get(value);
    }

    /**
     * Only definition lists read the layout config; everything else is LayoutStyle.NONE.
     */
    public static LayoutStyle getLayoutStyle(ChapterElement element) {
        if (element.getStyleType() != StyleType.DEFINITION_LIST) {
            return LayoutStyle.NONE;
        } else {
            String value = element.getConfigString("layout", null);
            return LayoutStyle.get(value);
        }
    }

    public static boolean isCaptionOmitted(ChapterElement element) {
        return element.getConfigBoolean("omit_caption", false);
    }

    /**
     * A non-blank alt config wins. Otherwise the preference decides between the caption with its
     * markup stripped and an empty string, so the result is never null.
     */
    public static String getAltText(ChapterElement element) {
        String result = element.getConfigString("alt", null);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }

        if (Preference.USE_IMAGE_CAPTION_AS_ALT.isTrue()) {
            String caption = element.getConfigString("caption", null);
            result = stripHtmlCaption(caption);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Flattens a caption to one line of text; blank or null input, or a null from
     * BookUtils.toHtml, gives "".
     */
    public static String stripHtmlCaption(final String input) {
        if (StringUtils.isBlank(input)) {
            return "";
        }

        String text = BookUtils.toHtml(input);
        if (text == null) {
            return "";
        }

        // Non-breaking spaces become plain spaces before trimming. Newlines and runs of spaces
        // then collapse, so "a&nbsp;\n  b" becomes "a b".
        text = StringUtils.strip(text.replace("&nbsp;", " "));
        return text.replace("\n", " ").replaceAll("( )+", " ");
    }

    /**
     * Empties the id-to-index map, including cached misses, so findElementCached scans again for
     * every id.
     */
    public static void clearCache() {
        bookIndexCache.clear();
    }

    public static final String[] markerPrefixes = new String[]{"# ", "## ", "### ", "* ", "** ", "*** ", "+ ", "#+ ", "##+ ", "+ ", "*+ ", "**+ "};

    /**
     * Null for a null element or an object element; an image gives its caption config, which may
     * be null, and anything else gives its content.
     */
    public static String getCaptionOrContent(ChapterElement element) {
        if (element == null || element.isObject()) {
            return null;
        }

        if (element.isImage()) {
            return element.getConfigString("caption", null);
        } else {
            return element.getContent();
        }
    }
}
