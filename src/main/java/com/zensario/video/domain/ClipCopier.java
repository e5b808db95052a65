/*
 * Copies every clip of a source video book into a target book. The first pass duplicates each clip
 * in its own transaction, including fresh copies of its media and poster files. It then moves the
 * metadata key to the new upload id, inserts the copy and registers the old-to-new id mapping with
 * the importer. A second pass points each copy's parent at the copied parent, because a parent's
 * new id is only known once all clips have been inserted.
 */
package com.zensario.video.domain;

import com.zensario.base.domain.Upload;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.imports.BookImporter;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;
import com.zensario.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClipCopier {

    private static final Logger logger = Logger.getLogger(ClipCopier.class.getName());

    private final BookImporter importer;

    public ClipCopier(BookImporter importer) {
        this.importer = importer;
    }

    /**
     * The progress budget is split evenly with integer division, e.g. 100 across 3 clips reports
     * 33 per clip, 99 in total.
     */
    public final void copyClips(Book source, Book target, int todoDistribution, IntConsumer progress) {
        VideoBook vb = new VideoBook(source);
        List<Clip> clips = vb.getClips();
        int clipCount = clips.size();
        if (clipCount == 0) {
            return;
        }
        Map<String, Clip> clipMap = new HashMap<>();
        int todoClipDistribution = todoDistribution / clipCount;
        clips.forEach(clip -> {
            SqlTransaction.execute(() -> {
                Clip copy = new Clip();
                copy.setType(clip.getType());
                copy.setTitle(clip.getTitle());
                copy.setDescription(clip.getDescription(TextMode.PLAIN));
                copy.setAttribute("R_SORT", clip.getIntAttribute("R_SORT"));
                // For now the copy keeps the source parent id; the second pass replaces it.
                copy.setAttribute("R_PARENT_ID", clip.getStringAttribute("R_PARENT_ID"));
                String json = clip.getStringAttribute("R_JSON");
                Upload clipFile = clip.getClipFile();
                if (clipFile != null) {
                    Upload clipFileCopy = copyUpload(clipFile);
                    copy.setAttribute("R_UPLOAD_ID", clipFileCopy.getId());
                    // The metadata stored under "upload_<old id>" must follow the copied file, or
                    // getMetadata would find nothing for the new upload.
                    json = rewriteJson(clipFile.getId(), clipFileCopy.getId(), json);
                }
                Upload poster = clip.getPoster();
                if (poster != null) {
                    Upload posterCopy = copyUpload(poster);
                    copy.setAttribute("R_POSTER_ID", posterCopy.getId());
                }
                copy.setAttribute("R_JSON", json);
                copy.insertInBook(target.getId());
                // Kept so the second pass can reach each inserted copy by its source clip id.
                clipMap.put(clip.getId(), copy);
                importer.registerIdMapping(clip, copy);
            });
            progress.accept(todoClipDistribution);
        });
        clips.forEach(clip -> {
            String parentId = clip.getStringAttribute("R_PARENT_ID");
            if (parentId != null && !parentId.trim().isEmpty()) {
                Clip copy = clipMap.get(clip.getId());
                // When the importer knows no mapping for the parent, the copy keeps the source
                // parent id.
                String newParentId = importer.resolveId(parentId);
                if (copy != null && newParentId != null) {
                    SqlTransaction.execute(() -> {
                        copy.setAttribute("R_PARENT_ID", newParentId);
                        copy.save();
                    });
                }
            }
        });
    }

    private static Upload copyUpload(Upload source) {
        try {
            // The same random hex string serves as both the file name and the new upload's id.
            String id = AppUtils.generateRandomHex();
            File file = new File(Upload.createDateDirectory(), id);
            Files.copy(source.getFile().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Upload upload = new Upload(id, file, true);
            upload.setId(id);
            upload.setType(source.getType());
            upload.setName(source.getName());
            upload.setContentType(source.getContentType());
            upload.setSize(file.length());
            String visual = source.getVisual();
            if (visual != null && !visual.trim().isEmpty()) {
                // Occurrences of the source id in the visual string are replaced with the new id.
                visual = visual.replace(source.getId(), id);
                upload.setVisual(visual);
            }
            upload.insert();
            return upload;
        }
        catch (Exception e) {
            // Any failure is logged and rethrown unchecked, so it leaves the transaction running
            // the copy.
            logger.log(Level.SEVERE, "video_clip_upload_copy_failed", e);
            throw new RuntimeException(e);
        }
    }

    // moves the metadata stored under the old upload id to the copied upload's id
    private static String rewriteJson(String id, String idCopy, String content) {
        // Blank content, a non-object value or a missing key all return the content unchanged;
        // e.g. key "upload_a1" becomes "upload_b2" with the same value.
        if (content == null || content.trim().isEmpty() || id == null || idCopy == null) {
            return content;
        }
        JsonValue j = new JsonParser(content).parseValue();
        if (j instanceof JsonObject) {
            JsonObject json = (JsonObject) j;
            String key = "upload_" + id;
            String keyC = "upload_" + idCopy;
            if (json.hasKey(key)) {
                json.putValue(keyC, json.getValue(key));
                json.remove(key);
                content = json.render();
            }
        }
        return content;
    }

}
