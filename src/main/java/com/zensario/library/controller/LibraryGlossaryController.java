/*
 * Returns the terms of a glossary attached to a library as JSON. Path segment 2 is the library id
 * and segment 3 the glossary id. The request needs a MENU_GLOSSARY item linking the two, a cached
 * glossary, and either a published library or a current user who can edit the glossary. Entries in
 * the library's locale are sorted by name. For English or Korean they are grouped under index
 * labels; other locales get a flat list.
 */
package com.zensario.library.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextUtils;
import com.zensario.book.domain.Publishing;
import com.zensario.book.glossary.Glossary;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.glossary.TermEntry;
import com.zensario.json.JsonMode;
import com.zensario.library.Library;
import com.zensario.library.LibraryItem;
import com.zensario.library.LibraryType;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LibraryGlossaryController extends BaseController {

    @AccessControl2(allowAnonymous = true)
    public void get() {
        final Library library = Library.findById(pathSegment(2));
        if (library == null) {
            throw ErrorType.ERROR_404.newException();
        }
        // Requiring a MENU_GLOSSARY item that links this library to the glossary id makes a
        // glossary that exists but is not on the library's menu answer 404.
        final List<LibraryItem> items = ModelQueries.findAll(LibraryItem.class, c -> {
            c.addEqual("R_LIBRARY_ID", library);
            c.addEqual("R_BOOK_ID", pathSegment(3));
            c.addEqual("R_TYPE", LibraryType.MENU_GLOSSARY);
        });
        if (items.isEmpty()) {
            throw ErrorType.ERROR_404.newException();
        }
        final Glossary glossary = GlossaryCache.getInstance().getGlossary(pathSegment(3));
        if (glossary == null) {
            throw ErrorType.ERROR_404.newException();
        }
        final Publishing publishing = library.getPublishing();
        // Unpublished libraries serve the glossary only to users who can edit it; anonymous
        // callers and other users get 401.
        if (publishing == null) {
            User user = currentUser();
            if (user == null || !glossary.canEdit(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }
        final Locale locale = library.getLocale();
        // The entries are copied into a new list because the sort on the next line changes the
        // list it is given.
        final List<TermEntry> entries = new ArrayList<>(glossary == null ? Collections.emptyList() : glossary.getEntriesForLocale(locale));
        entries.sort(Comparator.comparing(TermEntry::getName));
        if (TextUtils.isEnglishOrKorean(locale)) {
            // The TreeMap emits groups in the natural string order of their labels. Entries inside
            // a group keep the name order, since they are added from the already sorted list.
            final Map<String, List<TermEntry>> listMap = new TreeMap<>();
            for (TermEntry entry : entries) {
                final String name = entry.getName();
                final String indexLabel = TextUtils.indexLabel(name);
                // An entry whose name yields a null index label is dropped from the grouped
                // output, though the flat branch would have listed it.
                if (indexLabel != null) {
                    List<TermEntry> list = listMap.computeIfAbsent(indexLabel, s -> new ArrayList<>());
                    list.add(entry);
                }
            }
            writeJsonObject(o -> {
                // supportInitialSound marks the grouped shape, where "entries" holds groups that
                // each have an initialSound and a nested entries array. The flat branch omits this
                // flag.
                o.putBoolean("supportInitialSound", true);
                o.putString("name", glossary.getName());
                o.putArray("entries", a -> {
                    for (Map.Entry<String, List<TermEntry>> listEntry : listMap.entrySet()) {
                        a.addObject(q -> {
                            q.putString("initialSound", listEntry.getKey());
                            q.putArray("entries", b -> {
                                for (TermEntry entry : listEntry.getValue()) {
                                    b.addValue(entry.toJson(JsonMode.SIMPLE));
                                }
                            });
                        });
                    }
                });
            });
        } else {
            writeJsonObject(o -> {
                o.putString("name", glossary.getName());
                o.putArray("entries", a -> {
                    for (TermEntry entry : entries) {
                        a.addValue(entry.toJson(JsonMode.SIMPLE));
                    }
                });
            });
        }
    }

}
