/*
 * Lists every user-defined alias of a document for an API client. It takes the links of the book's
 * publishing records, then the aliases of its chapters and of each chapter's elements, and turns
 * each into an object with the alias, a type and the id it points to. Entries are gathered in a
 * map keyed by alias and returned as one array.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class DocUserDefinedIdListCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkRequired("docId", true);
        String docId = getParameter("docId");
        Book book = BookUtils.findBookById(docId);
        if (book == null) {
            addError(ErrorType.DOC_NOT_EXIST);
            return;
        }
        if (!this.api.isBookAvailable(book)) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }
        // TreeMap sorts the output by alias, and a repeated alias keeps only the entry put last.
        // The walk order decides which one wins: publishing links first, then each chapter
        // followed by its own elements.
        final Map<String, JsonObject> map = new TreeMap<String, JsonObject>();
        List<Publishing> list = PublishingLookup.findByBook(book, false);
        list.forEach(currentObject -> {
            Publishing publishing = (Publishing) currentObject;
            String alias = publishing.getLink();
            if (StringUtils.isNotBlank(alias)) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.putString("alias", alias);
                // Publishing links point at the whole book, so they carry the book's own type and
                // id rather than a fixed type string.
                jsonObject.putEnum("type", book.getType());
                jsonObject.putString("targetId", book.getId());
                map.put(alias, jsonObject);
            }
        });
        List<Chapter> chapters = book.getChapters();
        for (Chapter chapter : chapters) {
            String alias = chapter.getAlias();
            if (StringUtils.isNotBlank(alias)) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.putString("alias", alias);
                jsonObject.putString("type", "CHAPTER");
                jsonObject.putString("targetId", chapter.getId());
                map.put(alias, jsonObject);
            }
            List<ChapterElement> elements = chapter.getElements();
            for (ChapterElement element : elements) {
                // Reuses the chapter's alias variable; the chapter entry is already stored, so
                // overwriting the variable loses nothing.
                alias = element.getAlias();
                if (StringUtils.isNotBlank(alias)) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.putString("alias", alias);
                    jsonObject.putString("type", "ELEMENT");
                    jsonObject.putString("targetId", element.getId());
                    map.put(alias, jsonObject);
                }
            }
        }
        JsonArray array = new JsonArray();
        map.values().forEach(array::addValue);
        putValue("userDefinedIds", array);
    }
}
