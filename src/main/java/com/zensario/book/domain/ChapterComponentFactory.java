/*
 * Creates the listing components (contents, figures, tables, code) for a chapter and supplies the
 * outline they read. The outline is built lazily from the holder's chapters and their elements on
 * the first request, then kept for the factory's life, so every component of one factory shares
 * it. getEntriesFor narrows it per requesting chapter: listing chapters see every entry, and a
 * part sees the chapters that follow it up to the next part, back matter or always-top chapter.
 * Any other chapter sees only its own entry.
 */
package com.zensario.book.domain;

import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;

import static com.zensario.book.domain.ChapterType.APPENDIX;
import static com.zensario.book.domain.ChapterType.CHAPTER;
import static com.zensario.book.domain.ChapterType.LIST_OF_CODES;
import static com.zensario.book.domain.ChapterType.LIST_OF_FIGURES;
import static com.zensario.book.domain.ChapterType.LIST_OF_TABLES;
import static com.zensario.book.domain.ChapterType.PART;
import static com.zensario.book.domain.ChapterType.TITLE;
import static com.zensario.book.domain.ChapterType.TOC;

final class ChapterComponentFactory {

    private final BookHolder holder;

    private final Theme theme;

    private List<OutlineNode> entries;

    ChapterComponentFactory(BookHolder holder, Theme theme) {
        this.holder = holder;
        this.theme = theme;
    }

    final TocComponent toc(Chapter chapter, int level) {
        ChapterType type = chapter.getType();
        // The isEmpty flag is true for every chapter type except TOC and PART.
        return new TocComponent(this, type != TOC && type != PART, chapter, type, level);
    }

    final FigureListComponent listOfFigures(Chapter chapter) {
        ChapterType type = chapter.getType();
        return new FigureListComponent(this, type != LIST_OF_FIGURES && type != PART, chapter, type);
    }

    final TableListComponent listOfTables(Chapter chapter) {
        ChapterType type = chapter.getType();
        return new TableListComponent(this, type != LIST_OF_TABLES && type != PART, chapter, type);
    }

    final CodeListComponent listOfCodes(Chapter chapter) {
        ChapterType type = chapter.getType();
        return new CodeListComponent(this, type != LIST_OF_CODES && type != PART, chapter, type);
    }

    /**
     * The cached list is filled without synchronisation on first call and never rebuilt.
     */
    final List<OutlineNode> getEntriesFor(Chapter chapter) {
        if (entries == null) {
            entries = new ArrayList<>();
            NumberingContext context = new NumberingContext();
            Chapter part = null;
            for (Chapter c : holder.getChapters()) {
                ChapterType type = c.getType();
                // Title chapters get no entry and leave the part tracking unchanged.
                if (type != TITLE) {
                    // A renumbered chapter restarts the chapter counter before its own number is
                    // assigned.
                    if (c.isRenumbered()) {
                        context.resetChapterCounter();
                    }
                    context.setChapter(c);
                    // The entry takes the part in effect before this chapter, which is why part is
                    // updated only after the entry is built.
                    OutlineNode entry = new OutlineNode(c, part, theme, context);
                    entries.add(entry);
                    for (ChapterElement element : holder.getChapterElements(c)) {
                        // Headings count only in chapters and appendices; a heading element
                        // elsewhere falls through to the image, table and code checks.
                        if ((type == CHAPTER || type == APPENDIX) && element.isHeading()) {
                            entry.addHeading(element);
                        } else if (element.isImage()) {
                            entry.addFigure(element);
                        } else if (element.isTable()) {
                            entry.addTable(element);
                        } else if (element.isCode()) {
                            entry.addCode(element);
                        }
                    }
                    // A part opens a scope for the chapters after it; an always-top chapter, or
                    // back matter that is not an appendix, closes it.
                    if (c.isPart()) {
                        part = c;
                    } else if (c.isAlwaysTop() || (!c.isAppendix() && c.isBackMatter())) {
                        part = null;
                    }
                }
            }
        }
        List<OutlineNode> entries = this.entries;
        ChapterType type = chapter.getType();
        if (type == TOC || type == LIST_OF_FIGURES || type == LIST_OF_TABLES || type == LIST_OF_CODES) {
            return entries;
        }
        List<OutlineNode> filteredEntries = new ArrayList<>();
        // With entries [Part A, Ch1, Ch2, Part B, Ch3], Part A gets [Ch1, Ch2]; the part's own
        // entry is left out, and the scan stops at the next part, back matter or always-top
        // chapter.
        if (chapter.getType() == PART) {
            // add all entries until next part
            boolean inScope = false;
            for (OutlineNode entry : entries) {
                if (inScope) {
                    ChapterType entryType = entry.getChapter().getType();
                    if (entryType != PART && !entryType.isBackMatter() && !entry.getChapter().isAlwaysTop()) {
                        filteredEntries.add(entry);
                    } else {
                        break;
                    }
                } else if (entry.getChapter() == chapter) {
                    inScope = true;
                }
            }
        } else {
            // Matching is by identity, so the chapter must be the same object the holder returned;
            // otherwise the result is empty.
            for (OutlineNode entry : entries) {
                if (entry.getChapter() == chapter) {
                    filteredEntries.add(entry);
                    break;
                }
            }
        }
        return filteredEntries;
    }

}
