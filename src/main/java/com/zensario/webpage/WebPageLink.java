package com.zensario.webpage;

/**
 * This link is used to complete a clickable link.
 * <p>
 * i.e. WEB PAGE: /r/web_page/load/{pageId}
 * LIBRARY: /r/library_search/{libraryId}
 */
public final class WebPageLink {
    /* ************************************************* */
    // attributes

    private String title;
    /**
     * Title and URL are fixed at construction and are never changed.
     */
    private String url;

    /* ************************************************* */

    WebPageLink(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public final String getTitle() {
        return title;
    }

    public final String getUrl() {
        return url;
    }

}
