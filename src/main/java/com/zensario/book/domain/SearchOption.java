/*
 * Full-text search options read from JSON: flags from the "base" string array, plus optional sets
 * of document ids and content types. An empty set means no restriction. matchesDocument checks a
 * holder's source id against the document set. matchesType classifies an HTML fragment by its
 * opening tag and class text, then tests that class against the chosen types.
 */
package com.zensario.book.domain;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import java.util.HashSet;
import java.util.Set;

/**
 * 全文検索のオプション。
 *
 */
public final class SearchOption {

    private boolean caseSensitive;

    private boolean anyWord;

    /**
     * Empty means every type matches.
     */
    private final Set<SearchOptionType> types = new HashSet<>();

    /** 検索対象のドキュメントID一覧 */
    private final Set<String> documents = new HashSet<>();

    /**
     * Leaves both flags false and both sets empty, so nothing is filtered.
     */
    public SearchOption() {
    }

    public SearchOption(JsonObject json) {

        if (json == null) {
            return;
        }

        // Each string in "base" may switch on one flag; unknown strings are ignored.
        json.forEachString("base", value -> {

            if ("caseSensitive".equals(value)) {

                this.caseSensitive = true;
                return;

            } else if ("anyWord".equals(value)) {

                this.anyWord = true;
            }
        });

        JsonArray array;

        if ((array = json.getArray("document")) != null) {

            for (JsonValue value : array.getItems()) {

                final String document = value.toString();

                // An "all" entry clears the ids gathered so far and stops reading. Example: ["a",
                // "all", "b"] gives an empty set, meaning every document.
                if ("all".equals(document)) {

                    this.documents.clear();
                    break;
                }

                this.documents.add(document);
            }
        }

        if ((array = json.getArray("type")) != null) {

            for (JsonValue value : array.getItems()) {

                final String type = value.toString();

                if ("all".equals(type)) {

                    this.types.clear();
                    break;
                }

                // Type names are upper-cased to find the enum constant, so "table" gives TABLE. A
                // name with no matching constant makes valueOf throw IllegalArgumentException out
                // of the constructor.
                this.types.add(SearchOptionType.valueOf(type.toUpperCase()));
            }
        }
    }

    public final boolean isCaseSensitive() {
        return caseSensitive;
    }

    public final boolean isAnyWord() {
        return anyWord;
    }

    public final boolean matchesDocument(BookHolder documentRef) {

        if (this.documents.isEmpty()) {
            return true;
        }

        return this.documents.contains(documentRef.getSourceId());
    }

    public final boolean hasTypeFilter() {
        return !this.types.isEmpty();
    }

    public final boolean matchesType(String html) {

        // A null fragment never matches, even when no type filter is set.
        if (html == null) {
            return false;
        }

        if (this.types.isEmpty()) {
            return true;
        }

        SearchOptionType type = null;

        // Only a fragment that starts with '<' and contains a space is classified, and the tag
        // name is the text between them. Example: "<h2 id=x>" gives "h2" and therefore HEADING.
        // For any other fragment the type stays null, so it fails whenever a type filter is set.
        final int pos = html.charAt(0) == '<' ? html.indexOf(" ") : -1;
        if (pos != -1) {

            final String tagName = html.substring(1, pos);

            if (tagName.startsWith("h")) {

                type = SearchOptionType.HEADING;
            } else if (tagName.equals("pre")) {

                type = SearchOptionType.CODE;
            } else if (tagName.equals("div")) {

                // For div tags, the class text decides between code, image and table, and anything
                // else counts as text.
                if (html.contains("element code")) {

                    type = SearchOptionType.CODE;
                } else if (html.contains("element image")) {

                    type = SearchOptionType.IMAGE;
                } else if (html.contains("class=\"scrollable_table mouseover-scrollbar\"")) {

                    type = SearchOptionType.TABLE;
                } else {

                    type = SearchOptionType.TEXT;
                }
            } else {

                type = SearchOptionType.TEXT;
            }
        }

        return type != null && this.types.contains(type);
    }
}
