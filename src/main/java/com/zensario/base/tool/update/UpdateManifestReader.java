/*
 * Parses update.properties in a given folder into UpdateItem objects, one for each non-blank line
 * that does not start with #, each holding an action word and a path. A line whose action is work
 * is not an item; its path is kept as the work name, which getWorkName returns after readManifest
 * has run. A line that does not split into exactly two tokens stops parsing with
 * IllegalArgumentException.
 */
package com.zensario.base.tool.update;

import com.zensario.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 업데이트 기술 파일(update.properties) 읽기
 */
final class UpdateManifestReader {
    private String workName;

    /**
     * Example: the line "replace  /lib/app.jar" splits on whitespace runs into replace and
     * lib/app.jar, with the leading slash stripped so the path stays relative; the returned items
     * have no owner yet.
     */
    final List<UpdateItem> readManifest(File updateManifest) {
        List<UpdateItem> items = new ArrayList<>();
        BufferedReader manifestReader = null;
        try {
            manifestReader = new BufferedReader(new FileReader(new File(updateManifest, "update.properties")));
            String lineOfManifest;
            while ((lineOfManifest = manifestReader.readLine()) != null) {
                if (StringUtils.isNotBlank(lineOfManifest) && !lineOfManifest.startsWith("#")) {
                    final String[] actionAndPath;
                    if ((actionAndPath = lineOfManifest.split("(\\s)+")).length != 2) {
                        throw new IllegalArgumentException("Invalid software update item form(" +
                                lineOfManifest + ").");
                    }
                    final String action = StringUtils.trim(actionAndPath[0]);
                    final String path = StringUtils.trim(actionAndPath[1]).replaceAll("^/", StringUtils.EMPTY);
                    if (action.equals("work")) {
                        // If several work lines appear, the last one wins.
                        workName = path;
                    } else {
                        items.add(new UpdateItem(action, path));
                    }
                }
            }
            return items;
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        } finally {
            AppUtils.textHelper.closeQuietly(manifestReader);
        }
    }

    final String getWorkName() {
        return this.workName;
    }
}
