/*
 * Writes a pull request's diff as JSON to the pull request's diff file, keeping only a fixed set
 * of chapter fields. The storage directory is created first, then a reduced copy of the diff's
 * chapter object is built and rendered. If the diff has no chapter, the file holds an empty
 * object. I/O failures surface as unchecked exceptions.
 */
package com.zensario.branch.domain;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PullRequestDiffWriter {
    public final void writeDiff(PullRequest pr, JsonObject diff) {
        try {
            // Creating the directories first lets the write succeed for a pull request whose
            // storage directory does not exist yet.
            Files.createDirectories(pr.getStorageDirectory().toPath());
            Path diffFile = pr.getDiffFile().toPath();
            JsonObject output = new JsonObject();
            JsonObject chapter = diff.getObject("chapter");
            if (chapter != null) {
                JsonObject chapterOutput = new JsonObject();
                chapterOutput.putString("sourceChapterId", chapter.getString("sourceChapterId"));
                chapterOutput.putString("branchChapterId", chapter.getString("branchChapterId"));
                chapterOutput.putString("sourceTitle", chapter.getString("sourceTitle"));
                chapterOutput.putString("currentSourceTitle", chapter.getString("currentSourceTitle"));
                chapterOutput.putString("branchTitle", chapter.getString("branchTitle"));
                // The change and conflict arrays are copied as they are, without filtering.
                chapterOutput.putValue("chapterChanges", chapter.getArray("chapterChanges"));
                chapterOutput.putValue("sourceChanges", chapter.getArray("sourceChanges"));
                chapterOutput.putValue("branchChanges", chapter.getArray("branchChanges"));
                chapterOutput.putValue("conflicts", chapter.getArray("conflicts"));

                // Each element is reduced to id, type, content, sequence and baseSequence, and
                // other fields are dropped; a missing elements array leaves an empty array.
                chapterOutput.putArray("elements", elementsArray -> {
                    JsonArray elements = chapter.getArray("elements");
                    if (elements == null) {
                        return;
                    }
                    elements.forEachObject(element -> {
                        JsonObject elementOutput = new JsonObject();
                        elementOutput.putString("id", element.getString("id"));
                        elementOutput.putString("type", element.getString("type"));
                        elementOutput.putString("content", element.getString("content"));
                        elementOutput.putInt("sequence", element.getInt("sequence"));
                        elementOutput.putInt("baseSequence", element.getInt("baseSequence"));
                        elementsArray.addValue(elementOutput);
                    });
                });
                output.putValue("chapter", chapterOutput);
            }
            // With default options Files.write creates the file or truncates an existing one, so
            // each call replaces the previous diff; the text is encoded as UTF-8.
            Files.write(diffFile, output.render().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
