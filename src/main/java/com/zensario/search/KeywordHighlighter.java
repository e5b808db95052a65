/*
 * Parses a search query into lower-case keywords and phrases, then wraps case-insensitive matches
 * in the text parts of an HTML string with mark elements. highlight first marks every keyword.
 * Only if none matched does it fall back to substrings of the keywords, marked with class "weak",
 * stopping at the first substring that matches. markTerm does the scanning and counts matches in
 * matchCount, which highlight resets on each call.
 */
package com.zensario.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class KeywordHighlighter {

    private final List< String > keywords;
    private List< String > expandedTerms;

    private int matchCount = 0;
    private boolean weakMode = false; // substring search

    //__________________________________________________________________________

    public KeywordHighlighter (String keyword) {

        if (keyword.endsWith ("*"))
            keyword = keyword.substring (0, keyword.length() - 1);

        if (StringUtils.isBlank (keyword))
            throw new IllegalArgumentException ("keyword_cannot_be_blank");

        this.keywords = new ArrayList< > ();

        boolean skip = false, exact = false;

        // Words are split on single spaces. AND, OR and '-' words are ignored, NOT drops the word
        // after it, and a word opening a quote starts a phrase that runs until a word ends with a
        // quote. For the query "big cat" NOT dog -fish the only keyword is big cat.
        for (String word: keyword.split (" ")) {

            if (StringUtils.isBlank (word))
                continue;

            if (skip == true)
                skip = false;

            else if (exact == true) {

                // Inside a phrase the previous entry is taken back and stored again with this word
                // appended, so the phrase stays one keyword.
                String last = this.keywords.remove (this.keywords.size() - 1);

                if (word.endsWith ("\"")) {
                    word = word.substring (0, word.length() - 1);
                    exact = false;
                }

                this.keywords.add (last + " " + word.toLowerCase ());
            }

            else if (word.equals ("AND") || word.equals ("OR") || word.startsWith ("-"))
                ;

            else if (word.equals ("NOT"))
                skip = true;

            else {

                if (word.startsWith ("+"))
                    word = word.substring (1);

                // Quoted words keep their punctuation; unquoted ones lose one leading and one
                // trailing period, comma or apostrophe, so end. becomes end.
                if (word.startsWith ("\"")) {
                    exact = true;
                    word = word.substring (1);

                    if (word.endsWith ("\"")) {
                        word = word.substring (0, word.length() - 1);
                        exact = false;
                    }
                }

                else
                    word = word.replaceAll ("^([.,\'])", "").replaceAll ("([.,\'])$", "");

                this.keywords.add (word.toLowerCase ());
            }
        }

        // Entries can come out empty, such as from a lone quote; markTerm reads charAt(0), so none
        // may reach it.
        this.keywords.removeIf (String::isEmpty);
    }

    //__________________________________________________________________________

    public final String highlight (String content) {

        this.matchCount = 0;
        this.weakMode = false;

        // One-element array so the lambda can replace the string; each pass works on the previous
        // pass's output, whose mark tags markTerm steps over.
        final String [] html = { content };

        // exact match
        this.keywords.forEach ((final String keyword) -> {
            html[0] = this.markTerm (html[0], keyword);
        });

        // substring match
        if (this.matchCount == 0) {

            // Built once and cached, since keywords never change after construction.
            if (this.expandedTerms == null) {

                this.expandedTerms = this.keywords.stream ().map ((final String keyword) -> {

                    final List< String > ngrams;

                    if (keyword != null && keyword.length() >= 3) {

                        ngrams = new ArrayList< > ();

                        // Every substring of two or more characters except the whole word, ordered
                        // by start then length: cat gives ca, at; word gives wo, wor, or, ord, rd.
                        for (int j = 0; j < keyword.length() - 1; j ++)
                            for (int k = j + 2; k < keyword.length() + 1; k ++)
                                if (j == 0 && k == keyword.length())
                                    ; // whole word
                                else
                                    ngrams.add (keyword.substring (j, k));
                    }

                    else
                        ngrams = Collections.emptyList ();

                    return ngrams;
                })
                .filter ((final List< String > ngrams) -> {
                    return !ngrams.isEmpty ();
                })
                .flatMap ((final List< String > ngrams) -> {
                    return ngrams.stream ();
                })
                .collect (Collectors.toList ());
            }

            this.weakMode = true;

            for (int j = 0; j < this.expandedTerms.size (); j ++) {

                final String term = this.expandedTerms.get (j);

                html[0] = this.markTerm (html[0], term);

                // Only the first substring that matches anywhere is marked, with all its
                // occurrences.
                if (this.matchCount > 0)
                    break;
            }
        }

        return html[0];
    }

    //__________________________________________________________________________

    private String markTerm (final String content, final String keyword) {

        boolean openTag = false;
        int j;

        final StringBuilder html = new StringBuilder ();

        // Text between '<' and '>' is copied unmatched, so tag names and attributes are never
        // marked.
        for (j = 0; j < content.length (); j ++)
            if (content.charAt (j) == '<') {
                html.append (content.charAt (j));
                openTag = true;
            }

            else if (content.charAt (j) == '>') {
                html.append (content.charAt (j));
                openTag = false;
            }

            else if (openTag == true)
                html.append (content.charAt (j));

            else if (keyword.charAt (0) != Character.toLowerCase (content.charAt (j)))
                html.append (content.charAt (j));

            else if (j + keyword.length() >= content.length () + 1)
                html.append (content.charAt (j));

            else {

                // Reached only when the keyword fits: with content length 5 and keyword length 3,
                // j = 3 gives 6 >= 6 and is skipped, while j = 2 compares characters 2 to 4.
                final String text = content.substring (j, j + keyword.length ());

                if (!keyword.equals (text.toLowerCase ()))
                    html.append (content.charAt (j));

                else {

                    if (this.weakMode)
                        html.append ("<mark class=\"weak\">").append (text).append ("</mark>");

                    else
                        html.append ("<mark>").append (text).append ("</mark>");

                    this.matchCount ++;

                    // Jumps past the match, so matches never overlap within one pass.
                    j += keyword.length () - 1;
                }
            }

        return html.toString ();
    }
}
