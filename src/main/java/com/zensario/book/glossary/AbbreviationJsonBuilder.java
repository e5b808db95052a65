/*
 * Gathers the terms of every distinct abbreviation list referenced by the book's ABBREVIATION
 * elements, walking chapters and their elements in order. Terms are merged without duplicates and
 * sorted by name once at the end. GlossaryIndex then turns them into the viewer's JSON.
 */
package com.zensario.book.glossary;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Abbreviation terms of every abbreviation element of a book, grouped by index label, for the
 * web viewer.
 */
public final class AbbreviationJsonBuilder {

    private final List<Term> terms = new ArrayList<>();

    public AbbreviationJsonBuilder(BookHolder holder) {
        // List ids already read, so a list used by several elements is loaded only once.
        List<String> seen = new ArrayList<>();
        for (Chapter chapter : holder.getChapters()) {
            for (ChapterElement element : holder.getChapterElements(chapter)) {
                if (element.getStyleType() == StyleType.ABBREVIATION) {
                    Abbreviation abbreviation = Abbreviation.fromElement(element);
                    if (abbreviation != null && !seen.contains(abbreviation.getId())) {
                        seen.add(abbreviation.getId());
                        for (Term term : abbreviation.getTerms()) {
                            // A term shared by two lists is added once, as far as Term equality
                            // recognizes it.
                            if (!terms.contains(term)) {
                                terms.add(term);
                            }
                        }
                    }
                }
            }
        }
        // The sort runs after all lists are merged, so the order is alphabetical across the whole
        // book rather than per list.
        terms.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getName()), String.valueOf(b.getName())));
    }

    public JsonArray toJson() {
        return new GlossaryIndex<>(terms).toJson();
    }
}
