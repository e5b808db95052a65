/*
 * Maps index files to their books by using each file's name as the book id and loading the
 * matching books in one query keyed by id. A file whose name matches no book has no entry.
 */
package com.zensario.search.ngram;

import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class IndexFileBooks {

    public static Map<String, Book> mapBooksByFile(List<File> files) {
        Set<String> bookIds = files.stream()
                .map(IndexFileBooks::fileToId)
                .collect(Collectors.toSet());
        Map<String, Book> booksMap = new HashMap<>();

        // Duplicate names collapse in the set, and with no files the query is skipped.
        if (bookIds.isEmpty()) {
            return booksMap;
        }

        ModelQueries.findAll(Book.class, condition -> condition.addInValues("R_ID", bookIds))
                .forEach(book -> booksMap.put(book.getId(), book));

        return booksMap;
    }

    public static String fileToId(File file) {
        return file.getName();
    }
}
