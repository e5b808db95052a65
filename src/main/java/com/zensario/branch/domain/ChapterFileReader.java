/*
 * Reads the chapter.json mapping that ChapterMappingWriter keeps in a branch's directory,
 * returning null when none was written.
 */
package com.zensario.branch.domain;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import java.io.File;

public final class ChapterFileReader {

    public static JsonObject readChapterJson(final Branch branch) {
        File chapterFile = new File(branch.getStorageDirectory(), "chapter.json");
        if (!chapterFile.exists()) {
            return null;
        }
        return new JsonParser(chapterFile).parseObject();
    }

}
