package com.zensario.base.web;

import com.zensario.html.Web;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The separate style sheets of the Web bundles outside production: the files
 * "web/resource/style/<id>_*.css", in name order. A file ending in "_a.css" first brings in the
 * sheets its "/* include name.css" lines name (the order StyleSheetCopier concatenates them in).
 */
public final class StyleFiles {

    /**
     * The directory is resolved once, when the object is built, from the home property at that
     * moment.
     */
    private final File styleDir = new File(AppUtils.getHomeProperty(), "web/resource/style");

    public List<File> listStyleFiles(Web... viewers) throws IOException {
        List<File> result = new ArrayList<>();
        // Each name is resolved against styleDir in the order listNames returns it, so the files
        // keep that order.
        for (String name : ScriptFiles.listNames(styleDir, ".css", viewers)) {
            result.add(new File(styleDir, name));
        }
        return result;
    }

}
