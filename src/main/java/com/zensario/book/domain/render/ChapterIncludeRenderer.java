/*
 * Renders an include element for the editor: a translated include label, then either the target
 * book and chapter as bold text with a localized heading-adjustment label and an optional
 * description, or a removed-chapter message. The target chapter comes from the element content
 * through the static findChapter, which other code can also call.
 */
package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.html.BookAndChapterLink;
import com.zensario.html.component.UIMessage;
import com.zensario.model.ModelQueries;

import org.apache.commons.lang3.StringUtils;

/**
 * Chapter include renderer.
 *
 */
public final class ChapterIncludeRenderer extends BaseElement {

    @Override
    protected final void writeContent(final ChapterElement element, final XmlWriter out) {
        out.appendText(I18n.translate("label.include") + ": ");

        final String content = element.getContent();
        final Chapter chapter = findChapter(content);

        if (chapter != null) {
            final Book book = chapter.getBook();
            // The data-book and data-chapter attributes carry the ids of the resolved target.
            // Passing a tag name with a leading slash to openTag is the closing form these
            // renderers use throughout.
            out.openTag("strong", "data-book", book.getId(), "data-chapter", chapter.getId())
                    .appendText(new BookAndChapterLink(book, chapter).getText())
                    .openTag("/strong");
            out.emptyTag("br");

            // Only the exact strings "1", "2", "-1" and "-2" pick a raise or lower label. Null and
            // any other value, such as "3" or "+1", fall back to the none label, whose translation
            // key is "label.heading_adjustment_none".
            final String headingAdjustment = element.getConfigString("heading_adjustment", null);
            final String headingText;
            // The span is opened before the label is chosen. The text appended through tag below
            // lands inside it.
            final XmlWriter tag = out.openTag("span", "class", "heading_adjustment");

            if ("1".equals(headingAdjustment)) {
                headingText = "heading_adjustment_raise_1";
            } else if ("2".equals(headingAdjustment)) {
                headingText = "heading_adjustment_raise_2";
            } else if ("-1".equals(headingAdjustment)) {
                headingText = "heading_adjustment_lower_1";
            } else if ("-2".equals(headingAdjustment)) {
                headingText = "heading_adjustment_lower_2";
            } else {
                headingText = "heading_adjustment_none";
            }

            tag.appendText(I18n.translate("label." + headingText))
                    .openTag("/span");

            final String description = element.getConfigString("description", null);

            // A null, empty or whitespace-only description adds nothing after the heading line.
            if (StringUtils.isNotBlank(description)) {
                out.openTag("br");
                out.openTag("span", "class", "parameter")
                        .appendText(description)
                        .openTag("/span");
            }
        } else {
            // Reached when the content is null or when no parameter in it resolves to a chapter.
            out.appendText(new UIMessage("REFERENCED_CHAPTER_REMOVED").render());
        }
    }

    /**
     * Find the chapter referenced by link parameters.
     *
     * @param linkParameters
     *         link parameters
     *
     * @return chapter
     */
    public static Chapter findChapter(final String linkParameters) {
        if (linkParameters == null) {
            return null;
        }

        // The content is a semicolon-separated list tried in order. A parameter ending in
        // "_chapter" ends the search at once, even when that lookup finds nothing. The other forms
        // move on to the next parameter when no element is found. Example: "abc;42_chapter" first
        // looks up element abc and returns its chapter. Otherwise it returns whatever lookup of
        // chapter 42 yields.
        for (final String parameter : linkParameters.split(";")) {
            if (parameter.endsWith("_chapter")) {
                // replace removes every occurrence of the marker, not just the trailing one. For
                // example, "a_chapterb_chapter" yields the id "ab".
                final String chapterId = parameter.replace("_chapter", "");
                return ModelQueries.findById(Chapter.class, chapterId);
            } else if (parameter.endsWith("_section")) {
                final String chapterContextId = parameter.replace("_section", "");
                final ChapterElement ce = ChapterElementHelper.findElementCached(chapterContextId);

                if (ce != null) {
                    return ce.getChapter();
                }
            } else {
                // A parameter with no marker is used directly as an element id.
                final ChapterElement ce = ChapterElementHelper.findElementCached(parameter);

                if (ce != null) {
                    return ce.getChapter();
                }
            }
        }

        return null;
    }
}
