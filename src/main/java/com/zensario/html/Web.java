/*
 * Lists the resource bundles a page can load; getId lowercases the constant name, so LIBRARYSEARCH
 * yields librarysearch, which Page turns into /resource/style/librarysearch.css and
 * /resource/script/librarysearch.js in production.
 */
package com.zensario.html;

/**
 * Web resource bundle; {@link #getId()} names its style and script files.
 */
public enum Web {
    APP,
    BACKUP,
    BLOG,
    BRANCH,
    BOOK,
    CHATBOT,
    CHART,
    CONTENT,
    DM,
    DOC,
    EDITOR,
    FORUM,
    FRAGMENT,
    HOME,
    INSTALL,
    INTERNAL,
    LIBRARYSEARCH,
    MANDALART,
    MATH,
    GRAPHVIEW,
    QUERY,
    RESTORE,
    REVISION,
    TASK,
    TEST,
    TRANSLATE,
    VIDEO,
    VISUAL,
    VISUALEDITOR,
    WEB,
    WP,
    WPEDITOR,
    WV,
    ;

    public final String getId() {
        return this.toString().toLowerCase();
    }

}
