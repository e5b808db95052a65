/*
 * Lists every time tag of a document and which export formats exist for each. After checking that
 * the document exists and is available to the calling API, one query walks export files whose
 * reference is the id of one of the document's TIME_TAG publishings and collects a tag-id and type
 * key for each into a set. A second query over those publishings builds one JSON object per tag
 * and sets a true flag for each format whose key is in the set. The array goes out under "tags".
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * API - List all tags by doc
 */
public class TagListCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkRequired("docId", true);
        Book book;
        String docId;
        // docId is kept in a variable because both query lambdas below filter on it.
        if ((book = BookUtils.findBookById(docId = getParameter("docId"))) == null) {
            addError(ErrorType.DOC_NOT_EXIST);
            return;
        }
        if (!api.isBookAvailable(book)) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }

        // One pass over export files fills this set, so each tag's format check is a set lookup
        // instead of a query per tag.
        Set<String> exportedKeys = new HashSet<>();

        ModelQueries.forEach(ExportFile.class, condition -> {
                    condition.addInSubquery("R_REFERENCE", "R_ID", "R_PUBLISHING", subCon -> {
                        subCon.addEqual("R_BOOK_ID", docId);
                        subCon.addEqual("R_TYPE", PublishingType.TIME_TAG);
                    });
                },
                export -> exportedKeys.add(exportKey(export.getReference(), export.getType())));

        JsonArray tags = new JsonArray();

        // list all tags of the doc
        ModelQueries.findAll(Publishing.class, condition -> {
            condition.addEqual("R_BOOK_ID", docId);
            condition.addEqual("R_TYPE", PublishingType.TIME_TAG);
        }).forEach(tag -> {
            JsonObject tagJson = new JsonObject();
            String tagId = tag.getId();
            tagJson.putString("id", tagId);
            tagJson.putString("name", tag.getName());
            String description = tag.getDescription();
            if (StringUtils.isNotBlank(description)) {
                tagJson.putString("description", description);
            }
            tagJson.putLong("time", tag.getCreateTimeInMillis());

            // Only formats that exist get a flag, named by the lowercased type; formats with no
            // file are left out rather than set to false.
            for (ExportType e : new ExportType[]{ExportType.PDF, ExportType.EPUB, ExportType.HTML, ExportType.WORD}) {
                if (exportedKeys.contains(exportKey(tagId, e))) {
                    tagJson.putBoolean(e.toString().toLowerCase(), true);
                }
            }

            tags.addValue(tagJson);
        });

        putValue("tags", tags);
    }

    /**
     * Both the collecting pass and the per-tag check build keys here, so an export's reference and
     * a tag's id compare in the same format.
     */
    private static String exportKey(String tagId, ExportType exportType) {
        return String.format("%s_%s", tagId, exportType);
    }
}
