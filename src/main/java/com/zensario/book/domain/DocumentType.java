/*
 * Enumerates document kinds and derives a CSS-like class name, a translated label and capability
 * flags from each constant.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;

public enum DocumentType {

    BOOK,
    BRANCH,
    ARTICLE,
    BLOG,
    MEMO,
    VISUAL,
    STATIC,
    TOPIC_DOCUMENT,
    VIDEO,
    LIBRARY,
    PAGE,
    TEMPLATE,
    MANDALART;

    /**
     * For example, ARTICLE gives "article_type"; getLabel likewise looks up "label.article".
     */
    public final String getKlass() {
        return this.toString().toLowerCase() + "_type";
    }

    public final String getLabel() {
        return I18n.translate("label." + this.toString().toLowerCase());
    }

    public final boolean isIndexable() {
        return this == BOOK || this == ARTICLE || this == BLOG;
    }

    public final boolean isSupportSearchContent() {
        return this == BOOK || this == ARTICLE || this == BLOG;
    }

    public final boolean isSupportLibrary() {
        return this == BOOK || this == ARTICLE || this == BLOG || this == VIDEO;
    }

    public final boolean isSupportXmlExport() {
        return this == BOOK || this == ARTICLE || this == BLOG;
    }
}
