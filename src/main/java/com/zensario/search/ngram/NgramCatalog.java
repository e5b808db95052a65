/*
 * Lists the n-gram index files on disk for display and removes one book's index by id. Listing
 * walks the "ngram" data directory recursively and looks up each file's book by the file name. It
 * returns one JSON object per file that has a known book, newest first by file modification time.
 */
package com.zensario.search.ngram;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public final class NgramCatalog {

    private static final NgramCatalog INSTANCE = new NgramCatalog();

    public static NgramCatalog getInstance() {
        return INSTANCE;
    }

    private NgramCatalog() {
        super();
    }

    public final JsonArray listCachedIndexes() {
        File dir = Preference.DB_DIR.getDirectory("ngram");

        if (!dir.exists()) {
            return new JsonArray();
        }

        // null extensions lists every file, including files in subdirectories.
        List<File> list = new ArrayList<>(FileUtils.listFiles(dir, null, true));

        if (list.isEmpty()) {
            return new JsonArray();
        }

        Map<String, Book> booksMap = IndexFileBooks.mapBooksByFile(list);

        // When no file matches a book, the result is empty and no objects are built.
        if (booksMap.isEmpty()) {
            return new JsonArray();
        }

        List<JsonObject> results = list.stream().map(file -> {
            Book book = booksMap.get(IndexFileBooks.fileToId(file));

            // Files whose name matches no loaded book are dropped by the filter below.
            if (book == null) {
                return null;
            }

            JsonObject object = new JsonObject();
            object.putString("id", book.getId());
            object.putString("name", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
            // createTime is the file's last modified time, which changes whenever the writer
            // rewrites the file.
            object.putLong("createTime", file.lastModified());
            object.putLong("size", file.length());

            return object;
        }).filter(Objects::nonNull)
                .sorted(Comparator.comparingLong((JsonObject json) -> json.getLong("createTime")).reversed())
                .collect(Collectors.toList());

        return new JsonArray(results);
    }

    public static void removeIndex(String bookId) {
        // A null id is ignored; any other id is passed to NgramFile.deleteCache.
        if (bookId == null) {
            return;
        }

        NgramFile.deleteCache(bookId);
    }
}
