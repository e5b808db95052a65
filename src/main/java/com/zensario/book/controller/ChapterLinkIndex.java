/*
 * Collects the aliases defined by one chapter and its elements, then scans every chapter and
 * element of the book for the same aliases and records the editor path of each match. The JSON
 * output lists only aliases that matched during the scan, each with the path where it is defined
 * and the path where it was found.
 */
package com.zensario.book.controller;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

final class ChapterLinkIndex {

    /**
     * Insertion order is kept: the chapter's alias first, then element aliases in element order. A
     * repeated alias replaces the earlier link but keeps its original position.
     */
    final Map<String, ChapterLink> links = new LinkedHashMap<>();

    ChapterLinkIndex(Chapter current, Book book) {
        String alias;
        if (StringUtils.isNotBlank(alias = current.getAlias())) {
            links.put(alias, new ChapterLink(alias, current));
        }
        current.getElements().forEach(this::addElement);
        // When no aliases were found there is nothing to match, so the book scan is skipped.
        if (!links.isEmpty()) {
            book.getChapters().forEach(this::linkChapter);
        }
    }

    final void addElement(ChapterElement ce) {
        String alias;
        if (StringUtils.isNotBlank(alias = ce.getAlias())) {
            links.put(alias, new ChapterLink(alias, ce));
        }
    }

    final void linkChapter(Chapter chapter) {
        String alias;
        ChapterLink link;
        // If several chapters or elements share an alias, the last one visited wins, since each
        // match overwrites target; a chapter is checked before its own elements.
        if (StringUtils.isNotBlank(alias = chapter.getAlias()) && (link = links.get(alias)) != null) {
            link.target = String.format("/!#/r/chapter/update/%s/%s", chapter.getAttribute("R_BOOK_ID"), chapter.getId());
        }
        chapter.getElements().forEach(this::linkElement);
    }

    final void linkElement(ChapterElement ce) {
        String alias;
        ChapterLink link;
        if (StringUtils.isNotBlank(alias = ce.getAlias()) && (link = links.get(alias)) != null) {
            link.target = String.format("/r/editor/edit/%s#%s", ce.getAttribute("R_CHAPTER_ID"), ce.getId());
        }
    }

    public final JsonArray toJsonArray() {
        JsonArray arr = new JsonArray();
        // Links whose alias never matched keep a null target and are left out.
        for (ChapterLink link : links.values().stream().filter(l -> l.target != null).collect(Collectors.toList())) {
            JsonObject o = new JsonObject();
            o.putString("alias", link.alias);
            o.putString("current", link.current);
            o.putString("target", link.target);
            arr.addValue(o);
        }
        return arr;
    }

}
