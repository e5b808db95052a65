/*
 * Splits text into lowercase words, breaking at whitespace and at a fixed set of ASCII and CJK
 * punctuation. The index writer passes these words to the n-gram tokenizer.
 */
package com.zensario.search.ngram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WordSegmenter {

    /**
     * These separators are checked one char at a time, alongside Character.isWhitespace.
     */
    private static final Set<Character> PUNCTUATION = new HashSet<>(Arrays.asList(
            '.', ',', '?', '!', ':', ';',
            '。', '，', '？', '！', '：', '；', '、',
            '(', ')', '[', ']', '{', '}', '<', '>',
            '「', '」', '『', '』', '《', '》', '〈', '〉',
            '"', '\'', '“', '”', '‘', '’',
            '`', '-', '_', '+', '=', '*', '/', '\\',
            '|', '&', '^', '~', '%', '#', '@', '$',
            ' ', '\t', '\n', '\r'
    ));

    public static List<String> tokenize(String text) {
        if (text == null) {
            return Collections.emptyList();
        }

        // Lowercasing uses the default locale.
        String lower = text.toLowerCase();

        List<String> words = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        for (char ch : lower.toCharArray()) {
            if (Character.isWhitespace(ch) || PUNCTUATION.contains(ch)) {
                // Runs of separators never produce empty words, so "Hi,  there!" gives ["hi",
                // "there"].
                if (builder.length() > 0) {
                    words.add(builder.toString());
                    builder.setLength(0);
                }
            } else {
                builder.append(ch);
            }
        }

        // Flushes the last word when the text does not end in a separator. Null or empty text
        // gives an empty list.
        if (builder.length() > 0) {
            words.add(builder.toString());
        }

        return words;
    }
}
