/*
 * Formats a URL and link text into an anchor HtmlString.
 */
package com.zensario.base.web.html;

/**
 * HTML 링크를 생성합니다.
 */
public final class HtmlLink {

    public static HtmlString link(String url, String name) {
        return new HtmlString(String.format("<a href=\"%s\">%s</a>", url, name));
    }
}
