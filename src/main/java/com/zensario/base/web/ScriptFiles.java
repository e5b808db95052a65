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
 * The separate script sources of the Web bundles outside production: the files
 * "web/resource/script/<id>_*.js", in name order. A file ending in "_a.js" first brings in the
 * scripts its "/* include name.js" lines name (the order ScriptBundler concatenates them in).
 */
public final class ScriptFiles {

    private final File scriptDir = new File(AppUtils.getHomeProperty(), "web/resource/script");

    public List<String> listScriptNames(Web... viewers) throws IOException {
        return listNames(scriptDir, ".js", viewers);
    }

    /**
     * The names of the files "<dir>/<id>_*<extension>" of each viewer, in name order, each file
     * ending in "_a<extension>" preceded by the files its include lines name; every name once.
     */
    static List<String> listNames(File dir, String extension, Web... viewers) throws IOException {
        List<String> names = new ArrayList<>();
        for (Web viewer : viewers) {
            String prefix = viewer.getId() + "_";
            File[] files = dir.listFiles(f -> f.getName().startsWith(prefix) && f.getName().endsWith(extension));
            // listFiles returns null when the directory is missing or unreadable; that viewer then
            // adds nothing.
            if (files == null) {
                continue;
            }
            // Files sort by path name, so the concatenation order follows file names.
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith("_a" + extension)) {
                    for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                        if (line.startsWith("/* include ")) {
                            int start = line.indexOf(' ', 4);
                            int end = line.indexOf(extension);
                            // Lines where the extension doesn't come after that space are skipped.
                            if (end > start) {
                                add(names, line.substring(start + 1, end) + extension);
                            }
                        }
                    }
                }
                add(names, file.getName());
            }
        }
        return names;
    }

    /**
     * A name already listed keeps its first position, so an included file isn't repeated when its
     * own turn comes.
     */
    private static void add(List<String> names, String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
    }

}
