/*
 * Expands a chapter into the flat list of elements used for output. A chapter with an external URL
 * becomes one link element. Otherwise each element is kept after parameter replacement, or, if it
 * has the include style, is replaced by the chapter, section or single element its content names,
 * and this repeats for nested includes. Several things carry over between calls: the replacer,
 * which is built once from the first chapter's book; the cache keyed by chapter ID; the set of
 * include IDs used to detect cycles; and the running heading offset. Setters are called on the
 * included elements themselves, changing their IDs, aliases, styles and content.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.TextReplacer;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static com.zensario.base.tool.text.TextMode.HTML;
import static com.zensario.base.tool.text.TextMode.HTML_MD;
import static com.zensario.base.tool.text.TextMode.PLAIN_TITLE;
import static com.zensario.book.domain.ChapterElementHelper.findElementCached;
import static com.zensario.book.domain.IncludeError.CHAPTER_REMOVED;
import static com.zensario.book.domain.IncludeError.ELEMENT_REMOVED;
import static com.zensario.book.domain.IncludeError.RECURSIVE_INCLUDE;
import static com.zensario.book.domain.IncludeError.SECTION_CHANGED;
import static com.zensario.book.domain.IncludeError.SECTION_REMOVED;
import static com.zensario.model.ModelQueries.findById;
import static com.zensario.theme.StyleType.CAUTION;
import static com.zensario.theme.StyleType.INCLUDE;
import static com.zensario.theme.StyleType.NORMAL;
import static com.zensario.util.AppUtils.generateRandomHex;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringEscapeUtils.escapeHtml4;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Expands chapters into element lists: replaces book and chapter parameters
 * and embeds included elements.
 *
 * This class keeps an element cache per chapter ID.
 */
public final class ChapterExpander
{
    /**
     * Offset added to the level of each included heading. It is set from the top-level include's
     * heading_adjustment, then raised and lowered around each nested include.
     */
    private int                           headingAdjustment;
    private final Book                    book;
    private final Publishing              publishing;
    /**
     * A second call for the same chapter ID returns the stored list without expanding again.
     * Nothing here ever clears an entry.
     */
    private final Map<String, List<ChapterElement>> elementCache =
            new HashMap<String, List<ChapterElement>>();
    /**
     * IDs of the include elements on the current nesting path. An include whose ID is already here
     * produces a RECURSIVE_INCLUDE error element instead of being expanded.
     */
    private final Set<String>             activeIncludeIds = new HashSet<String>();
    /**
     * Created lazily for the first chapter that has no external URL. Its book-level parameters
     * come from that chapter's book and are reused for every later chapter.
     */
    private TextReplacer                  replacer;
    /**
     * chapterFlag mirrors the current chapter's hasReference(). tagged is set once the book adds
     * parameters beyond the four standard ones. Either one turns on replacement for the chapter's
     * own elements.
     */
    private boolean                       chapterFlag, tagged;
    /**
     * Null means current elements are read; otherwise revisions at this time are read.
     */
    private Long                          timeTagMillis;
    private boolean includeFlag;

    /**
     * Shared constructor.
     *
     * @param book        a book
     * @param publishing a publishing; null or always-present for the current elements
     */
    private ChapterExpander(
            final Book book,
            final Publishing publishing)
    {
        this.book = book;
        this.publishing = publishing;
        // A null or always-present publishing leaves the time tag null.
        if (publishing != null && !publishing.isAlwaysPresent())
            timeTagMillis = publishing.getTimeTagInMillis();
    }

    /**
     * Creates an expander without a book or publishing.
     */
    public ChapterExpander()
    {
        this(null, null);
    }

    /**
     * Creates an expander for the given book.
     */
    public ChapterExpander(final Book book)
    {
        this(book, null);
    }

    /**
     * Creates an expander for the given publishing.
     */
    public ChapterExpander(final Publishing publishing)
    {
        this(null, publishing);
    }

    /**
     * Returns the expanded elements of the given chapter, cached by chapter
     * ID.  The book-level replacements are taken from the book of the first
     * expanded chapter and reused for later chapters.
     */
    public List<ChapterElement> expandChapter(final Chapter chapter)
    {
        List<ChapterElement> expanded = elementCache.get(chapter.getId());
        if (expanded == null)
        {
            // Chapter content is ignored here. The result is a single NORMAL element with a random
            // ID that holds only the link.
            if (isNotBlank(chapter.getExternalUrl()))
            {
                expanded = new ArrayList<ChapterElement>();
                final ChapterElement element = new ChapterElement();
                element.setId(generateRandomHex());
                element.setStyleType(NORMAL);
                // The href goes through safeHref and is then escaped, while the link text is the
                // escaped raw URL. For example, "data:x" gets href "#" but still shows "data:x".
                element.setContent(format(
                        "<a class=\"link\" href=\"%1$s\">%2$s</a>",
                        escapeHtml4(safeHref(chapter.getExternalUrl())),
                        escapeHtml4(chapter.getExternalUrl())));
                expanded.add(element);
            }
            else
            {
                // Set per chapter before any element is added, because addElement reads it.
                chapterFlag = chapter.hasReference();
                if (replacer == null)
                {
                    replacer = new TextReplacer();
                    final Book book = chapter.getBook();
                    if (book != null)
                    {
                        replacer.addParameter(
                                "title", book.formatTitle(
                                        PLAIN_TITLE, HTML_MD), true);
                        replacer.addParameter(
                                "subtitle", book.formatSubtitle(HTML), true);
                        replacer.addParameter(
                                "edition", book.formatEdition(HTML), true);
                        replacer.addParameter(
                                "author", book.formatAuthor(HTML), true);
                        replacer.loadParameters(book.getParameters());
                        // More than the four entries just added means the book's own parameter set
                        // contributed at least one. Only then is tagged set and, if there is a
                        // publishing, the tag parameter added.
                        if (replacer.size() > 4)
                        {
                            tagged = true;
                            if (publishing != null)
                                replacer.addParameter(
                                        "tag", HTML.get(publishing.getName()),
                                        true);
                        }
                    }
                }
                // Added on every call so that each chapter's elements render with that chapter's
                // own title, subtitle and author.
                replacer.addParameter(
                        "chapter", chapter.resolveTitle(
                                PLAIN_TITLE, HTML_MD), true);
                replacer.addParameter(
                        "chapter_subtitle", chapter.resolveSubtitle(HTML),
                        true);
                replacer.addParameter(
                        "chapter_author", chapter.resolveAuthor(HTML), true);
                final List<ChapterElement> elements = timeTagMillis == null ?
                                                      chapter.getElements() :
                                                      chapter.getLinkedRevisions(
                                                              timeTagMillis);
                expanded = new ArrayList<ChapterElement>();
                for (final ChapterElement element : elements)
                {
                    // The include element itself is never added; only what it resolves to is
                    // added.
                    if (isInclude(element))
                    {
                        final boolean oldFlag = includeFlag;
                        // Cycle tracking starts fresh for each top-level include, seeded with that
                        // include's own ID.
                        activeIncludeIds.clear();
                        activeIncludeIds.add(element.getId());
                        // Assigned rather than accumulated, so sibling top-level includes do not
                        // affect each other's offsets.
                        headingAdjustment = getHeadingAdjustment(element);
                        expandIncludes(expanded, element);
                    }
                    else
                    {
                        // Top-level elements are replaced only when chapterFlag or tagged is set.
                        // Included elements are always replaced in prepareIncluded.
                        addElement(expanded, element, true);
                    }
                }
            }
            // Link-only lists are cached as well.
            elementCache.put(chapter.getId(), expanded);
        }
        return expanded;
    }

    /**
     * Returns the heading level adjustment for the given element.
     *
     * @return a heading level offset; zero if not specified
     */
    private static int getHeadingAdjustment(final ChapterElement element)
    {
        final String s = element.getConfigString("heading_adjustment", null);
        // Blank or missing gives 0. A value that is not an integer throws NumberFormatException.
        return isBlank(s) ? 0 : Integer.parseInt(s);
    }

    private static final Pattern SCRIPT_SCHEME =
            Pattern.compile("(?is)^(javascript|vbscript|data):.*");

    /**
     * Characters from 0x00 to 0x20 are removed only for the scheme check. For example,
     * "java\tscript:x" matches and becomes "#". A URL that passes is returned unchanged.
     */
    private static String safeHref(final String url)
    {
        final String s = url.replaceAll("[\\x00-\\x20]", "");
        return SCRIPT_SCHEME.matcher(s).matches() ? "#" : url;
    }

    private static boolean isInclude(final ChapterElement element)
    {
        return element.getStyleType() == INCLUDE;
    }

    private void expandIncludes(
            final List<ChapterElement> elements,
            final ChapterElement include)
    {
        // Content is a semicolon-separated list of IDs, and the suffix picks the kind. For
        // example, "c1_chapter;h2_section;e3" includes chapter c1, the section starting at heading
        // h2, and element e3.
        final String content = include.getContent();
        if (isBlank(content))
            return;
        for (final String text : content.split(";"))
        {
            if (text.endsWith("_chapter"))
                includeChapter(
                        elements, include, findById(
                                Chapter.class, text.replace("_chapter", "")));
            else if (text.endsWith("_section"))
                includeSection(
                        elements, include, findElementCached(
                                text.replace("_section", "")));
            else
                includeElement(
                        elements, include, findElementCached(text));
        }
    }

    /**
     * Includes an entire chapter.
     */
    private void includeChapter(
            final List<ChapterElement> elements,
            final ChapterElement include,
            final Chapter chapter)
    {
        if (chapter == null)
        {
            addElement(
                    elements, createErrorElement(include, CHAPTER_REMOVED),
                    false);
            return;
        }
        // Every element goes through addIncluded, so nested includes in the target chapter are
        // expanded too.
        final List<ChapterElement> chapterElements = timeTagMillis == null ?
                                                     chapter.getElements() :
                                                     chapter.getLinkedRevisions(
                                                             timeTagMillis);
        for (final ChapterElement child : chapterElements)
        {
            addIncluded(elements, include, child);
        }
    }

    /**
     * Includes the target section of the given element.
     */
    private void includeSection(
            final List<ChapterElement> elements,
            final ChapterElement include,
            final ChapterElement heading)
    {
        if (heading == null)
        {
            addElement(
                    elements, createErrorElement(include, SECTION_REMOVED),
                    false);
            return;
        }
        if (!heading.isHeading())
        {
            addElement(
                    elements, createErrorElement(include, SECTION_CHANGED),
                    false);
            return;
        }
        final Chapter chapter = heading.getChapter();
        if (chapter == null)
        {
            addElement(
                    elements, createErrorElement(include, CHAPTER_REMOVED),
                    false);
            return;
        }
        // -1 marks that the target heading has not been reached; elements before it are skipped.
        int headingLevel = -1;
        final List<ChapterElement> chapterElements = timeTagMillis == null ?
                                                     chapter.getElements() :
                                                     chapter.getLinkedRevisions(
                                                             timeTagMillis);
        for (final ChapterElement element : chapterElements)
        {
            if (headingLevel == -1)
            {
                // Keep skipping elements until we find the heading we want.
                if (element.getId().equals(heading.getId()))
                {
                    headingLevel = getHeadingLevel(heading);
                    addIncluded(elements, include, element);
                }
            }
            else if (!element.isHeading())
            {
                addIncluded(elements, include, element);
            }
            else
            {
                // Are we at the end of the section?
                final int currentLevel = getHeadingLevel(element);
                // Only deeper headings stay inside the section. From a heading2, a heading3 is
                // included, but the next heading2 or heading1 ends the loop.
                if (headingLevel < currentLevel)
                {
                    final ChapterElement child = prepareIncluded(
                            include, element);
                    addElement(elements, child, false);
                }
                else
                    break;
            }
        }
    }

    /**
     * Includes a specific element.
     */
    private void includeElement(
            final List<ChapterElement> elements,
            final ChapterElement include,
            ChapterElement element)
    {
        // With a time tag the element is swapped for its revision at that time. A null revision
        // also yields ELEMENT_REMOVED.
        if (element != null && timeTagMillis != null)
            element = (ChapterElement) element.getRevisionAtTime(timeTagMillis);
        if (element == null)
        {
            addElement(
                    elements, createErrorElement(include, ELEMENT_REMOVED),
                    false);
            return;
        }
        addIncluded(elements, include, element);
    }

    /**
     * Embeds the given element.
     */
    private void addIncluded(
            final List<ChapterElement>    elements,
            final ChapterElement include,
            final ChapterElement child)
    {
        // A nested include is checked against the active path before it is expanded.
        if (isInclude(child))
        {
            final boolean oldFlag = includeFlag;
            if (activeIncludeIds.contains(child.getId()))
            {
                addElement(
                        elements, createErrorElement(include, RECURSIVE_INCLUDE),
                        false);
                return;
            }
            // Both the ID before prefixing and the ID after prefixing are tracked, so a cycle is
            // caught whichever form the target carries.
            final String oldId = child.getId();
            activeIncludeIds.add(oldId);
            // We don't alter IDs or aliases if the book has been published.
            if (book == null || !book.isPublished())
            {
                if (child.hasAlias())
                    child.setAlias(
                            include.getContextId() + "_" + child.getAlias());
                else if (include.hasAlias())
                    child.setAlias(
                            include.getContextId() + "_" + child.getId());
                child.setId(include.getId() + "_" + child.getId());
            }
            final String newId = child.getId();
            activeIncludeIds.add(newId);
            // The child's own offset applies only while its content is expanded. For example, a
            // top-level offset of 1 and a child offset of 2 shift headings inside the child by 3,
            // and siblings return to 1.
            final int childOffset = getHeadingAdjustment(child);
            headingAdjustment += childOffset;
            expandIncludes(elements, child);
            headingAdjustment -= childOffset;
            // Removed after expansion so the same include can appear again elsewhere without being
            // treated as recursive.
            activeIncludeIds.remove(newId);
            activeIncludeIds.remove(oldId);
        }
        else
        {
            addElement(elements, prepareIncluded(include, child), false);
        }
    }

    /**
     * Prepares an included element for export.
     */
    private ChapterElement prepareIncluded(
            final ChapterElement parent,
            final ChapterElement child)
    {
        // The "included" config keeps the child's ID from before the parent's prefix is added.
        if (book == null || !book.isPublished())
        {
            if (child.hasAlias())
                child.setAlias(parent.getContextId() + "_" + child.getAlias());
            else if (parent.hasAlias())
                child.setAlias(parent.getContextId() + "_" + child.getId());
            child.setConfig("included", child.getId());
            child.setId(parent.getId() + "_" + child.getId());
        }
        // Heading style is shifted through changeLevel by the offset accumulated at this depth.
        if (child.isHeading() && headingAdjustment != 0)
        {
            final StyleType add = child.getStyleType();
            child.setStyleType(add.changeLevel(headingAdjustment));
        }
        // Unlike addElement, this always applies replacements, whatever chapterFlag and tagged
        // are.
        applyReplacements(child);
        // The parent's exclusions are merged with the child's: parent "a" and child "b" give
        // "a,b". With no parent value, the child's value is left unchanged.
        final String oldValue = parent.getConfigString("export_exclude", null);
        if (oldValue != null)
        {
            final String newValue = child.getConfigString(
                    "export_exclude", null);
            child.setConfig(
                    "export_exclude", newValue == null ? oldValue : oldValue + "," + newValue);
        }
        return child;
    }

    /**
     * Adds an element to the list.  When replaceContent is set and either the
     * chapter has a reference or the book defines parameters beyond the four
     * standard ones, text replacements are applied first.
     */
    private void addElement(
            final List<ChapterElement> elements,
            final ChapterElement element,
            final boolean replaceContent)
    {
        // replaceContent is false for every call from the include path, because prepareIncluded
        // has already replaced those elements.
        if (replaceContent && (chapterFlag || tagged))
            applyReplacements(element);
        elements.add(element);
    }

    private void applyReplacements(final ChapterElement element)
    {
        // For images only the caption is rendered, unless omit_caption is set. Object elements are
        // left untouched. A null render result keeps the old value.
        if (element.isImage())
        {
            if (!element.getConfigBoolean("omit_caption", false))
            {
                // Image text lives in the "caption" config value.
                final String caption = replacer.render(
                        element.getConfigString("caption", null));
                if (caption != null)
                    element.setConfig("caption", caption);
            }
        }
        else if (!element.isObject())
        {
            final String content = replacer.render(element.getContent());
            if (content != null)
                element.setContent(content);
        }
    }

    private static ChapterElement createErrorElement(
            final ChapterElement child,
            final IncludeError error)
    {
        final ChapterElement errorElement = new ChapterElement();
        // The random suffix keeps several error elements from the same include from sharing an ID.
        errorElement.setId(child.getId() + "_" + generateRandomHex());
        errorElement.setStyleType(CAUTION);
        errorElement.setContent(error.toString());
        return errorElement;
    }

    private static int getHeadingLevel(final ChapterElement element)
    {

        // A type such as "heading3" yields 3. Any other type fails in parseInt, so callers pass
        // headings only.
        return Integer.parseInt(element.getType().replace("heading", ""));
    }
}
