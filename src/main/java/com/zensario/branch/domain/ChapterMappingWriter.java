/*
 * Writes chapter.json into a branch's storage directory. The file records the source and branch
 * chapter ids, the sync time, the source title, and a list pairing source element ids with branch
 * element ids and source versions. ChapterFileReader reads the same file back.
 */
package com.zensario.branch.domain;

import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class ChapterMappingWriter {

    public final void writeChapterMapping(final Branch branch, final Chapter sourceChapter, final Chapter branchChapter, final long syncTime) {
        try {
            // Creates the branch directory first, so the write succeeds for a branch that has no
            // directory yet.
            Files.createDirectories(branch.getStorageDirectory().toPath());
            Path chapterFilePath = new File(branch.getStorageDirectory(), "chapter.json").toPath();
            JsonObject json = new JsonObject();
            String branchChapterId = branchChapter.getId();
            List<ChapterElement> sourceElements = sourceChapter.getElements();
            List<ChapterElement> branchElements = branchChapter.getElements();
            json.putString("sourceChapterId", sourceChapter.getId());
            json.putString("branchChapterId", branchChapterId);
            json.putLong("sourceTime", syncTime);
            json.putString("sourceTitle", sourceChapter.getTitle());
            json.putArray("elements", elArray -> {
                // Elements are paired by position up to the length of the shorter list. With 5
                // source elements and 3 branch elements, only 3 pairs are written and the last two
                // source elements go unmapped.
                int min = Math.min(sourceElements.size(), branchElements.size());
                for (int i = 0; i < min; ++i) {
                    ChapterElement sourceElement = sourceElements.get(i);
                    ChapterElement branchElement = branchElements.get(i);
                    elArray.addObject(o -> {
                        o.putString("sourceId", sourceElement.getId());
                        o.putString("branchId", branchElement.getId());
                        o.putInt("sourceVersion", sourceElement.getVersion());
                    });
                }
            });
            // Files.write with its default options replaces any earlier mapping; I/O failures
            // surface as unchecked exceptions.
            Files.write(chapterFilePath, json.render().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
