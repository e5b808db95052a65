/*
 * Fills one entry list for the viewer in one of two ways. The first walks a book's GLOSSARY
 * elements, resolves each element's glossary through GlossaryCache, and merges that glossary's
 * entries in the book's locale without duplicates. The second takes a single glossary's entries in
 * the library's locale. toJson hands the list to GlossaryIndex.
 */
package com.zensario.book.glossary;

import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.library.Library;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Glossary entries for the web viewer, grouped by index label: those of every glossary element
 * of a book, or those of one glossary shown in a library.
 */
public final class GlossaryJsonBuilder {

    private final List<TermEntry> entries = new ArrayList<>();

    public GlossaryJsonBuilder(BookHolder holder) {
        // Only entries written in the book's locale are taken, and terms lacking such an entry are
        // skipped.
        Locale locale = holder.getBook().getLocale();
        GlossaryCache cache = GlossaryCache.getInstance();
        for (Chapter chapter : holder.getChapters()) {
            for (ChapterElement element : holder.getChapterElements(chapter)) {
                if (element.getStyleType() == StyleType.GLOSSARY) {
                    Glossary glossary = cache.getGlossaryOf(element);
                    if (glossary != null) {
                        // A glossary used by several elements is read again each time, and addAll
                        // keeps only one copy of each entry.
                        addAll(glossary.getEntriesForLocale(locale));
                    }
                }
            }
        }
        // Each glossary's entries arrive sorted on their own, so the merged list is sorted again
        // as a whole.
        entries.sort(new TermEntryComparator());
    }

    public GlossaryJsonBuilder(Library library, Glossary glossary) {
        // A null glossary leaves the list empty, so toJson gets no entries.
        if (glossary != null) {
            addAll(glossary.getEntriesForLocale(library.getLocale()));
        }
    }

    private void addAll(List<TermEntry> list) {
        for (TermEntry entry : list) {
            // Duplicates are detected through TermEntry equality.
            if (!entries.contains(entry)) {
                entries.add(entry);
            }
        }
    }

    public JsonArray toJson() {
        return new GlossaryIndex<>(entries).toJson();
    }
}
