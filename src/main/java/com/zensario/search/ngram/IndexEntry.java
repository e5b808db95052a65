/*
 * Holds one indexed unit: its document number, its stored id key and its plain text.
 */
package com.zensario.search.ngram;

final class IndexEntry {

    final int index;
    final String key;
    final String content;

    IndexEntry(int index, String key, String content) {
        super();
        this.index = index;
        this.key = key;
        this.content = content;
    }
}
