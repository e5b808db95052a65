/*
 * Renders Open Graph meta tags for url, title, type "article", locale and an optional description
 * into a page head. Title and locale come either from the given arguments or from the holder's
 * book.
 */
package com.zensario.crawler;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ChapterElement;
import com.zensario.html.Html;

import java.util.Locale;

public class OpenGraph extends Html {

    private final String title;
    private final String url;
    private final Locale locale;

    private String description;

    private ChapterElement chapterElement;

    public OpenGraph(String url, String title, Locale locale) {
        this.url = url;
        this.title = title;
        this.locale = locale;
    }

    public OpenGraph(BookHolder holder, String url) {

        final Book book = holder.getBook();
        // Uses the same plain, markdown-stripped title that BookPageFactory gives the page, so the
        // page title and og:title agree.
        this.title = book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
        this.locale = book.getLocale();
        this.url = url;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    @Override
    public final void renderTo(XmlWriter xml) {

        xml.openTag("meta", "name", "og:url", "content", url);
        xml.openTag("meta", "name", "og:title", "content", title);
        xml.openTag("meta", "name", "og:type", "content", "article");
        // When the request has a user, og:locale is that user's translation of the "lang" key.
        // Otherwise it is the stored locale's toString, for example Locale.CHINA gives "zh_CN".
        String lang = RequestContext.getUser() == null ? locale.toString() : I18n.translate("lang");
        xml.openTag("meta", "name", "og:locale", "content", lang);
        if (description != null) {
            // Tags are stripped from the description before it is written into the content
            // attribute.
            xml.openTag("meta", "name", "og:description", "content", TextMode.REMOVE_TAG.get(description));
        }
        if (chapterElement != null) {
        }
    }
}
