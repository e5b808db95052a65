/*
 * Remaps the ids inside one book's inline see-also elements, whose content is a JSON array of
 * objects with an id field. The book is cached in the request context while the chapters and
 * elements are queried, and the previously cached book is restored afterwards, even on failure. An
 * element is saved only if at least one id was replaced.
 */
package com.zensario.book.imports;

import com.zensario.base.RequestContext;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonParser;
import com.zensario.model.ModelQueries;
import com.zensario.theme.StyleType;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class SeeAlsoFixer {

  static void rewriteSeeAlso(Book book, Map<String, String> idMap) {
    Book cached = RequestContext.getModel(Book.class);
    try {
      RequestContext.cacheModel(book);
      HashSet<String> chapterIds = new HashSet<>();
      // The book's chapter ids are collected first because elements are selected by chapter.
      ModelQueries.forEach(Chapter.class, q -> q.addEqual("R_BOOK_ID", book.getId()), c -> chapterIds.add(c.getId()));
      ModelQueries.forEach(ChapterElement.class, q -> {
        q.addInValues("R_CHAPTER_ID", chapterIds);
        q.addEqual("R_TYPE", StyleType.INLINE_SEE_ALSO.toString().toLowerCase());
      }, e -> {
        String content = e.getContent();
        if (content != null) {
          // AtomicBoolean lets the lambda record a change, since a captured local must be
          // effectively final.
          AtomicBoolean fixed = new AtomicBoolean(false);
          JsonArray array = new JsonParser(content).parseArray();
          array.forEachObject(o -> {
            String id = o.getString("id");
            if (idMap.containsKey(id)) {
              o.putString("id", idMap.get(id));
              fixed.set(true);
            }
          });
          if (fixed.get()) {
            e.setContent(array.render());
            e.save();
          }
        }
      });
    } finally {
      RequestContext.cacheModel(cached);
    }
  }
}
