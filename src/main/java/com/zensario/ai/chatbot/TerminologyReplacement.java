/*
 * Holds one target word, its annotated form, a placeholder and whether SearchQuery treats the
 * target as complex; source "foo" with recommendation "bar" gives "foo(bar)". The placeholder is
 * built from the pair's hash in base 36.
 */
package com.zensario.ai.chatbot;

import com.zensario.book.editor.SearchQuery;

final class TerminologyReplacement {
    final String targetWord;
    final String annotated;
    final String placeholder;
    final boolean complex;

    TerminologyReplacement(String source, String recommendWord) {
        this.targetWord = source;
        this.annotated = source + "(" + recommendWord + ")";
        this.placeholder = "__terminology__" + Integer.toUnsignedString((source + recommendWord).hashCode(), Character.MAX_RADIX) + "__";
        this.complex = SearchQuery.isComplex(source);
    }
}
