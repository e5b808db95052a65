/*
 * Expands a word into the set of its substrings of length 2 to 4 plus the whole word. The index
 * writer counts these as the terms of each document.
 */
package com.zensario.search.ngram;

import java.util.HashSet;
import java.util.Set;

public final class NgramTokenizer {

    private final int minSize;
    private final int maxSize;

    public NgramTokenizer(int min, int max) {
        super();
        // Gram sizes are fixed at 2..4; the arguments are not used.
        minSize = 2;
        maxSize = 4;
    }

    public final Set<String> ngrams(String word) {
        Set<String> grams = new HashSet<>();
        // The whole word is always included, so "a" gives {"a"} and a long word also stays
        // searchable as one term.
        grams.add(word);

        int len = word.length();

        // For "book", lengths 2, 3 and 4 give bo, oo, ok, boo, ook and book; the set keeps "book"
        // once, for 6 grams.
        for (int n = minSize; n <= Math.min(len, maxSize); n++) {
            for (int i = 0; i <= len - n; i++) {
                grams.add(word.substring(i, i + n));
            }
        }

        return grams;
    }
}
