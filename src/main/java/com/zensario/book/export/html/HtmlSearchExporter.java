/*
 * Builds a per-book search index as resource/script/html_search_<sourceId>.js, which calls
 * HtmlExport.addSearchContent with the book title and one item per chapter. Chapters are walked in
 * order while the shared NumberingContext hands out section numbers, so numbering depends on that
 * order. A running part title is attached to the chapters that follow a part. Each item lists the
 * chapter heading and every rendered chapter element, each with its HTML and a lower-cased,
 * tag-stripped plain form.
 */
package com.zensario.book.export.html;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;
import com.zensario.util.AppUtils;

import java.io.File;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class HtmlSearchExporter {

    private static final Logger log = Logger.getLogger(HtmlSearchExporter.class.getName());

    private final BookHolder holder;
    /**
     * May be null; prepareBook passes null. It is used only to ask the holder whether numbering is
     * hidden.
     */
    private final Library library;
    private final HtmlResourceExporter elementRenderer;

    public HtmlSearchExporter(final BookHolder holder, final Library library, final HtmlResourceExporter elementRenderer) {
        this.holder = holder;
        this.library = library;
        this.elementRenderer = elementRenderer;
    }

    public final void writeSearchContent(final File webOutDir) {

        final Book book = this.holder.getBook();
        log.fine(String.format("book(%s)_search_content_make_started", book));
        final File _searchContent = new File(webOutDir, String.format("resource/script/html_search_%s.js", this.holder.getSourceId()));

        // The context is shared state, so it is bound to this book and its top-level counters are
        // reset before any number is formatted.
        final NumberingContext ctx = NumberingContext.currentContext();
        ctx.setBook(book);
        ctx.resetTopLevelCounters();

        final Theme htmlTheme = this.holder.getBook().getHtmlTheme();
        String partTitle = null;
        final JsonArray items = new JsonArray();

        boolean inAppendixPart = false;
        for (final Chapter chapter : this.holder.getChapters()) {

            // A part resets the chapter counter only when isRenumbered() also returns true.
            // Otherwise chapter numbers continue across parts.
            if (chapter.isPart() && chapter.isRenumbered()) {
                ctx.resetChapterCounter();
            }
            ctx.setChapter(chapter);

            String number = "";
            // Numbers are added only when the book has an HTML theme and numbering is not hidden.
            // Otherwise number stays empty and the plain title is used on its own.
            if (htmlTheme != null && !this.holder.isNumberingHidden(this.library)) {
                if (chapter.isPart()) {
                    // formatAndAdvance moves the counter on, so each part, main or appendix
                    // chapter takes the next number for its style.
                    number = new SectionNumber(htmlTheme.getStyleByType(StyleType.PART_TITLE)).formatAndAdvance();
                } else if (chapter.isMain()) {
                    number = new SectionNumber(htmlTheme.getStyleByType(StyleType.CHAPTER_TITLE)).formatAndAdvance();
                } else if (chapter.isAppendix()) {
                    number = new SectionNumber(htmlTheme.getStyleByType(StyleType.APPENDIX_TITLE)).formatAndAdvance();
                }
            }
            // A number "2" and a title "Intro" give "2 Intro"; a blank number gives just "Intro".
            final String title = StringUtils.isBlank(number) ? chapter.resolveTitle(TextMode.PLAIN) : number + " " + chapter.resolveTitle(TextMode.PLAIN);

            // A part sets the running part title. Always-top and back-matter chapters clear it,
            // and appendices clear it unless an appendix part came earlier. Any other chapter
            // keeps the current value. Once inAppendixPart is set, it stays true for the rest of
            // the book.
            if (chapter.isPart()) {
                partTitle = title;
                if (chapter.isAppendixPart()) {
                    inAppendixPart = true;
                }
            } else if (chapter.isAlwaysTop()) {
                partTitle = null;
            } else if (chapter.isAppendix()) {
                if (!inAppendixPart) {
                    partTitle = null;
                }
            } else if (chapter.isBackMatter()) {
                partTitle = null;
            }

            // Excluded chapters are skipped only after numbering and part tracking, so they still
            // use up a number and can still set the part title.
            if (chapter.isExcludedFromSearch()) {
                continue;
            }

            final JsonObject item = new JsonObject();
            items.addValue(item);

            item.putString("id", chapter.getContextId());
            item.putString("title", title);
            item.putString("href", this.holder.getChapterPath(chapter));
            // Part items never carry partTitle; only chapters under a part do.
            if (!chapter.isPart() && partTitle != null) {
                item.putString("partTitle", partTitle);
            }
            item.putArray("elements", elements -> {

                if (title != null) {
                    elements.addObject(element -> {
                        element.putString("id", chapter.getContextId());
                        // The heading is wrapped in a div whose id is the chapter id, so a hit on
                        // the title points at the chapter itself.
                        element.putString("text", "<div id=\"" + chapter.getId() + "\" class=\"element chapter\">" + title + "</div>");
                        element.putString("plain", AppUtils.stripHtmlTags(title).toLowerCase());
                    });
                }

                for (final ChapterElement _element : this.holder.getChapterElements(chapter)) {

                    // Each element is rendered with the HTML theme and the holder's export type,
                    // then image tags are rewritten by the shared renderer.
                    final String html = this.elementRenderer.rewriteImageTags(_element.render(htmlTheme, this.holder.getExportType()));

                    elements.addObject(element -> {
                        element.putString("id", _element.getContextId());
                        element.putString("text", html);
                        // The plain field holds the rendered HTML with tags stripped and in lower
                        // case.
                        element.putString("plain", AppUtils.stripHtmlTags(html).toLowerCase());
                    });

                }
            });

            // Numbering entries are cleared after each indexed chapter, before the next one is
            // numbered.
            ctx.clearEntries();
        }

        final JsonObject model = JsonConverter.buildObject(root -> {
            root.putString("title", this.holder.getBook().formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
            root.putValue("contents", items);
        });

        // For source id "abc" this writes "HtmlExport.addSearchContent('abc',
        // {"title":...,"contents":[...]});".
        AppUtils.textHelper.writeText(_searchContent, String.format("HtmlExport.addSearchContent('%s', %s);", this.holder.getSourceId(), model.render()));
    }

}
