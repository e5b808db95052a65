/*
 * Holds the id, title and display attributes of a link to a document view; package code fills in
 * content, type and color, and callers read them through the public getters. The type defaults to
 * article_shortcut, and the color becomes a background style only when read.
 */
package com.zensario.book.html;

import com.zensario.color.ColorRegistry;

import org.apache.commons.lang3.StringUtils;

public final class DocumentLink {

    private final String documentId;
    private final String title;
    private String content;
    private String type = "article_shortcut";
    private String color = null;

    DocumentLink(String documentId, String title) {
        this.documentId = documentId;
        this.title = title;
    }

    public final String getUrl() {
        return "/r/document/view/" + documentId;
    }

    public final String getTitle() {
        return title;
    }

    public final String getContent() {
        return content;
    }

    final void setContent(String content) {
        this.content = content;
    }

    public final String getType() {
        return type;
    }

    /**
     * Null or blank types are ignored, so the default remains.
     */
    final void setType(String type) {
        if (StringUtils.isNotBlank(type)) {
            this.type = type;
        }
    }

    final void setColor(String color) {
        this.color = color;
    }

    public final String getColorStyle() {
        return ColorRegistry.backgroundStyle(color);
    }
}
