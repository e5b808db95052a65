/*
 * Adds chapters to one book and seeds the generated ones with their starting elements.
 * addSpecialChapter turns a fixed name into a chapter of the matching ChapterType, titled by
 * translating label.<name> in the book's locale. It passes the chapter to addChapterAndElements,
 * which adds it to the book and, for title, contents, list and index chapters, records the
 * elements those chapters start with. createChapter and addChapterAndElements (when sort is set)
 * share one sortIndex counter, stored as R_SORT and SORT respectively, so values rise in call
 * order across both.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.LinkedList;
import java.util.List;

public final class SpecialChapterBuilder {
    private final Book book;

    /**
     * Starts at zero and is pre-incremented, so the first value handed out is 1.
     */
    private int sortIndex;

    public SpecialChapterBuilder(Book book) {
        super();
        this.book = book;
    }

    public final void addChapter(Chapter chapter) {
        // Adds the chapter without advancing the counter.
        addChapterAndElements(chapter, false);
    }

    public final void addSpecialChapter(String name) {
        Chapter chapter = null;
        // Names outside this list leave the chapter null, so nothing is added and the counter does
        // not move.
        switch (name) {
        case "title": chapter = createChapter("title", ChapterType.TITLE); break;
        case "foreword": chapter = createChapter("foreword", ChapterType.FOREWORD); break;
        case "toc": chapter = createChapter("toc", ChapterType.TOC); break;
        case "list_of_figures": chapter = createChapter("list_of_figures", ChapterType.LIST_OF_FIGURES); break;
        case "list_of_tables": chapter = createChapter("list_of_tables", ChapterType.LIST_OF_TABLES); break;
        case "list_of_codes": chapter = createChapter("list_of_codes", ChapterType.LIST_OF_CODES); break;
        case "preface": chapter = createChapter("preface", ChapterType.PREFACE); break;
        case "acknowledgments": chapter = createChapter("acknowledgments", ChapterType.ACKNOWLEDGMENTS); break;
        case "index": chapter = createChapter("index", ChapterType.INDEX); break;
        }
        addChapterAndElements(chapter, false);
    }

    public final void addChapterAndElements(Chapter chapter, boolean sort) {
        if (chapter == null) return;
        if (sort) {
            chapter.setAttribute("SORT", ++sortIndex);
        }
        book.addChapter(chapter);
        // Only title, contents, list and index chapters receive elements; foreword, preface,
        // acknowledgments and ordinary chapters are added empty.
        if (chapter.getType() == ChapterType.TITLE) {
            List<ChapterElement> titles = new LinkedList<>();
            // Up to three title elements are built, in the order half-title page, blank page,
            // title page, each only when its preference is on. With all three off, the title
            // chapter gets no elements.
            if (Preference.IS_HALF_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean()) {
                ChapterElement nul = new ChapterElement();
                nul.setChapter(chapter);
                nul.setType("layout_page");
                nul.setConfigObject(new JsonObject("layout_page", "half_title_page"));
                titles.add(nul);
            }
            if (Preference.IS_BLANK_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean()) {
                ChapterElement nul = new ChapterElement();
                nul.setChapter(chapter);
                nul.setType("blank_page");
                titles.add(nul);
            }
            if (Preference.IS_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER.getBoolean()) {
                ChapterElement nul = new ChapterElement();
                nul.setChapter(chapter);
                nul.setType("layout_page");
                nul.setConfigObject(new JsonObject("layout_page", "title_page"));
                titles.add(nul);
            }
            // link each title element to its neighbours
            Model previous = null;
            // Each element is recorded with the ids of the elements before and after it. For
            // elements A, B, C: A gets (null, B), B gets (A, C), and C gets (B, null); a single
            // element gets (null, null).
            for (int i = 0; i < titles.size(); i++) {
                ChapterElement next = titles.get(i);
                Model nextNext = i == titles.size() - 1 ? null : titles.get(i + 1);
                String sId = previous == null ? null : previous.getId();
                String eId = nextNext == null ? null : nextNext.getId();
                next.recordChange(sId, eId, false);
                previous = next;
            }
        } else if (chapter.getType() == ChapterType.TOC) {
            ChapterElement nul = new ChapterElement();
            nul.setChapter(chapter);
            // The contents element is configured to list headings down to HEADING5.
            nul.setConfigObject(new JsonObject("toc_level", "HEADING5"));
            nul.setType("toc");
            nul.recordChange(null, null, false);
        } else if (chapter.getType() == ChapterType.LIST_OF_FIGURES) {
            ChapterElement nul = new ChapterElement();
            nul.setChapter(chapter);
            nul.setType("list_of_figures");
            nul.recordChange(null, null, false);
        } else if (chapter.getType() == ChapterType.LIST_OF_TABLES) {
            ChapterElement nul = new ChapterElement();
            nul.setChapter(chapter);
            nul.setType("list_of_tables");
            nul.recordChange(null, null, false);
        } else if (chapter.getType() == ChapterType.LIST_OF_CODES) {
            ChapterElement nul = new ChapterElement();
            nul.setChapter(chapter);
            nul.setType("list_of_codes");
            nul.recordChange(null, null, false);
        } else if (chapter.getType() == ChapterType.INDEX) {
            ChapterElement nul = new ChapterElement();
            nul.setChapter(chapter);
            nul.setType("index");
            nul.recordChange(null, null, false);
        }
    }

    private Chapter createChapter(String name, ChapterType type) {
        Chapter chapter = new Chapter();
        chapter.setTitle(I18n.translateIn(book.getLocale(), "label." + name));
        chapter.setType(type);
        // Each created chapter takes a counter step when it is built, before it is added, so
        // R_SORT follows the order of addSpecialChapter calls.
        chapter.setAttribute("R_SORT", ++sortIndex);
        return chapter;
    }
}
