/*
 * Configures chapter display settings for writers who own a book. load lists every section view
 * except GRID. save builds two flat key/value config arrays from the posted data, one for chapters
 * and one for parts, which also carries a renumbered entry. It then applies the matching array to
 * each listed chapter that exists and belongs to the book.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.SectionView;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class ChapterConfigurationController extends BaseController {

    @AccessControl2(roles = {Role.WRITER}, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
    public ViewResult load(Book book) {
        JsonObject data = new JsonObject();
        data.putValue("book", book.toJson(JsonMode.SIMPLE));

        data.putArray("sections", array -> {
            for(SectionView sectionView : SectionView.values()) {
                if(sectionView != SectionView.GRID) {
                    array.addValue(sectionView.toJson());
                }
            }
        });
        return new ViewResult("ChapterConfiguration", data);
    }

    @AccessControl2(roles = {Role.WRITER}, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
    @com.zensario.base.tool.sql.Transactional
    public void save(Book book, JsonObject data) {
        // Both arrays are built once and the same instance is shared by every chapter of its kind.
        Object[] chapterSettings = buildSettings(false, data);
        Object[] partSettings = buildSettings(true, data);
        data.forEachString("chapter", chapterId -> {
            Chapter chapter;
            // Ids that match no chapter, or a chapter of another book, are skipped without error.
            if((chapter = Chapter.findById(chapterId)) != null && belongsTo(chapter, book)) {
                chapter.setConfig(chapter.isPart() ? partSettings : chapterSettings);
                chapter.save();
            }
        });
    }

    private static boolean belongsTo(Chapter chapter, Book book) {
        Book owner = chapter.getBook();
        // Ownership is compared by book id, and a chapter with no book never matches.
        return owner != null && book.getId().equals(owner.getId());
    }

    private static Object[] buildSettings(boolean includeRenumbered, JsonObject data) {
        // Twelve slots hold six key/value pairs; parts get fourteen for the extra renumbered pair,
        // and idx ends exactly at the array length.
        Object[] rc = new Object[includeRenumbered ? 14 : 12];
        int idx = 0;
        rc[idx++] = "section_view";
        rc[idx++] = data.getString("sectionView");

        String hideLevel = data.getString("hideTocLevel");
        // Only "NONE" clears both TOC keys; any other value, null included, sets hide_toc to
        // "true" and stores the value as the level.
        if(!"NONE".equals(hideLevel)) {
            rc[idx++] = "hide_toc";
            rc[idx++] = "true";
            rc[idx++] = "hide_toc_level";
            rc[idx++] = hideLevel;
        } else {
            rc[idx++] = "hide_toc";
            rc[idx++] = null;
            rc[idx++] = "hide_toc_level";
            rc[idx++] = null;
        }

        rc[idx++] = "edit_disabled";
        // False flags are stored as null rather than "false", which removes the key.
        rc[idx++] = data.isTrue("editDisabled") ? "true" : null;
        if(includeRenumbered) {
            rc[idx++] = "renumbered";
            rc[idx++] = data.isTrue("renumbered") ? "true" : null;
        }
        rc[idx++] = "hide_chapter_toc";
        rc[idx++] = data.isTrue("hideChapterToc") ? "true" : null;

        String[] excludedFormats = JsonConverter.toStringArray(data.getArray("exclude"));
        rc[idx++] = "export_exclude";
        // Example: ["PDF","Epub"] gives "pdf,epub", and an empty array stores null.
        rc[idx++] = excludedFormats.length > 0 ? StringUtils.join(excludedFormats, ",").toLowerCase() : null;

        return rc;
    }

}
