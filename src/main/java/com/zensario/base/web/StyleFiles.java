package com.zensario.base.web;

import com.zensario.html.Web;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * The separate style sheets of the Web bundles outside production: the files
 * "web/resource/style/<id>_*.css", in name order. A file ending in "_a.css" first brings in the
 * sheets its "/* include name.css" lines name (the order StyleSheetCopier concatenates them in).
 */
public final class StyleFiles {

    private final File styleDir = new File(AppUtils.getHomeProperty(), "web/resource/style");

    public List<File> listStyleFiles(Web... viewers) throws IOException {
        List<File> result = new ArrayList<>();
        for (Web viewer : viewers) {
            String prefix = viewer.getId() + "_";
            File[] files = styleDir.listFiles(f -> f.getName().startsWith(prefix) && f.getName().endsWith(".css"));
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith("_a.css")) {
                    for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                        if (line.startsWith("/* include ")) {
                            int start = line.indexOf(' ', 4);
                            int end = line.indexOf(".css");
                            if (end > start) {
                                add(result, new File(styleDir, line.substring(start + 1, end) + ".css"));
                            }
                        }
                    }
                }
                add(result, file);
            }
        }
        return result;
    }

    private static void add(List<File> files, File file) {
        if (!files.contains(file)) {
            files.add(file);
        }
    }

}
