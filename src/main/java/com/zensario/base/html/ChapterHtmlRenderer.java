package com.zensario.base.html;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.Theme;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders a chapter as HTML for a mail body, its elements in order with the book's web theme, and
 * fills the placeholders "#{name}" (the form of the mail templates' "#{BREAK}") with the given
 * values, HTML-escaped.
 */
public final class ChapterHtmlRenderer {

    private final Chapter chapter;
    private final Map<String, String> replacements = new LinkedHashMap<>();

    public ChapterHtmlRenderer(Chapter chapter) {
        this.chapter = chapter;
    }

    public void addReplacement(String name, String value) {
        replacements.put(name, value);
    }

    public String renderHtml() {
        Theme theme = chapter.getBook().getWebTheme();
        StringBuilder sb = new StringBuilder();
        for (ChapterElement element : chapter.getElements()) {
            sb.append(element.render(theme));
        }
        String html = sb.toString();
        for (Map.Entry<String, String> e : replacements.entrySet()) {
            String value = e.getValue() == null ? "" : StringEscapeUtils.escapeHtml4(e.getValue());
            html = html.replace("#{" + e.getKey() + "}", value);
        }
        return html;
    }

}
