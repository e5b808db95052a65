package com.zensario.book.editor;

/**
 * Matcher results: IGNORE keeps buffering, ADD emits the char directly, RETRY restarts on the
 * current char.
 */
enum Action {
        IGNORE, ADD, MATCHED, UNMATCHED, RETRY
}
