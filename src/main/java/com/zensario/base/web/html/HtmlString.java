/*
 * Holds one fixed HTML string, which the final toString returns as is.
 */
package com.zensario.base.web.html;

/**
 * HTML 텍스트를 담는 객체
 */
public final class HtmlString {
    private final String html;

    public HtmlString(String html) {
        this.html = html;
    }

    @Override
    public final String toString() {
        return html;
    }
}
