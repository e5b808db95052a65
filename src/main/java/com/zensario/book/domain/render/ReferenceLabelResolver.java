package com.zensario.book.domain.render;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.page.WebPage;
import com.zensario.library.Library;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Channel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This looks up the human readable version of a given reference link.
 * Resolved labels are cached to avoid repeated lookups.
 */
public final class ReferenceLabelResolver {

    // caches the labels for the entire render process
    // missing ids are cached with the broken reference label
    private final Map<String, RawText> cache = new HashMap<>();

    /**
     * Resolves the label for the reference key and removes all html tags.
     */
    public final RawText resolveLabel(String refKey) {
        // containsKey is used because every stored label is non-null, and missing ids are cached
        // too.
        if (cache.containsKey(refKey)) return cache.get(refKey);

        RawText label = null;
        // Lookups run in order: chapter, chapter element, book, web page, library, channel; the
        // first match wins.
        Chapter chapter = ModelQueries.findById(Chapter.class, refKey);

        if (chapter != null) {
            label = new RawText(chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
        } else {
            ChapterElement element = ChapterElementHelper.findElementCached(refKey);
            if (element != null) {
                String text = null;
                if (element.isHeading() ||
                    element.isImage() ||
                    element.isTable() ||
                    element.isCode()) {

                    if (element.isHeading()) {
                        // convert the markdown - this could have formatting
                        text = BookUtils.toHtml(element.getContent());

                    } else if (element.isImage()) {
                        String caption = element.getConfigString("caption", null);
                        if (StringUtils.isNotBlank(caption)) {
                            text = BookUtils.toHtml(caption);
                        }

                    } else if (element.isTable()) {
                        Node table = new HtmlParser(element.getContent()).parse().firstChild();
                        // This expects the caption as the table's first child, which is where HTML
                        // places it.
                        Node caption = table == null ? null : table.firstChild();

                        // Other element types, or ones with an empty caption or content, leave
                        // text null and get the broken reference label.
                        if (caption != null && caption.getTagName().equals("caption")) {
                            text = caption.toString();
                        }

                    } else if (element.isCode()) {
                        // convert the markdown - this could have formatting
                        String content = ChapterElementHelper.getElementText(element);
                        if (StringUtils.isNotBlank(content)) {
                            text = BookUtils.toHtml(content);
                        }
                    }
                }

                // always strip the tags just in case
                String rawText;
                if (StringUtils.isBlank(text)) {
                    rawText = I18n.translate("label.broken_cross_reference");
                } else {
                    // Converted markdown and table captions contain markup, so the tags are
                    // removed for a plain label.
                    rawText = TextMode.REMOVE_TAG.get(text);
                }

                label = new RawText(rawText);
            } else {
                Book book = BookUtils.findBookById(refKey);

                if (book != null) {
                    label = new RawText(book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                } else {
                    WebPage webPage = WebPage.findById(refKey);

                    if (webPage != null) {
                        label = new RawText(webPage.getName());
                    } else {
                        Library library = Library.findById(refKey);
                        if (library != null) {
                            label = new RawText(library.getName());
                        } else {
                            Channel channel = Channel.findById(refKey);
                            if (channel != null) {
                                label = new RawText(channel.getName());
                            }
                        }
                    }
                }
            }
        }

        // set a default label when nothing matched
        if (label == null) {
            label = new RawText(I18n.translate("label.broken_cross_reference"));
        }

        // always cache the label so that this lookup is never performed again
        cache.put(refKey, label);
        return label;
    }
}
