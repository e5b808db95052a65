/*
 * Puts each Web kind's style sheet into an output style directory and collects the url(...) paths
 * the CSS refers to. Later it copies those files, plus a fixed set of assets, from the home
 * web/resource tree. In production it copies the prebuilt <name>.css; otherwise it joins every
 * <name>_* source file into one <name>.css, expanding include lines in *_a.css files.
 * copyCommonAssets relies on paths gathered by earlier copyStyleSheets calls on the same instance.
 */
package com.zensario.book.export.html;

import com.zensario.html.Web;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

final class StyleSheetCopier {

    /**
     * Paths relative to web/resource; the set removes duplicates, so a file named by several
     * sheets is copied once.
     */
    private final Set<String> referencedPaths = new HashSet<>();

    private final File webResourceDir = new File(AppUtils.getHomeProperty(), "web/resource");
    private final File styleDir = new File(AppUtils.getHomeProperty(), "web/resource/style");

    final void copyCommonAssets(final File resourceDir) throws IOException {

        this.referencedPaths.add("favicon.svg");
        this.referencedPaths.add("image/logo/logo.svg");
        this.referencedPaths.add("image/theme/caution.png");
        this.referencedPaths.add("image/theme/note.png");
        this.referencedPaths.add("image/theme/tip.png");

        // Source files that do not exist are skipped without error, and each copy keeps its
        // relative path under resourceDir.
        for (final String assetPath : this.referencedPaths) {
            final File source = new File(this.webResourceDir, assetPath);
            if (!source.exists()) {
                continue;
            }
            FileUtils.copyFile(source, new File(resourceDir, assetPath));
        }
    }

    final void copyStyleSheets(final File outDir, final Web web) throws IOException {

        // The lower-cased toString of the Web kind is the base name for both the prebuilt sheet
        // and the source parts.
        final String basename = web.toString().toLowerCase();
        if (AppUtils.isProduction()) {
            final File css = new File(this.styleDir, String.format("%s.css", basename));
            // In production a missing prebuilt sheet stops the export with an
            // IllegalStateException.
            if (!css.exists()) {
                throw new IllegalStateException();
            }
            FileUtils.copyFileToDirectory(css, outDir);
            // Sheets named wp2 are copied but their URLs are not collected.
            if (!basename.equals("wp2")) {
                this.collectUrls(FileUtils.readFileToString(css, StandardCharsets.UTF_8));
            }

        } else {

            // For base name "content" this picks files such as "content_a.css" and
            // "content_b.css". A null result, such as when the directory cannot be listed, copies
            // nothing.
            final File[] files = this.styleDir.listFiles(file -> file.getName().startsWith(basename + "_"));
            if (files != null) {

                // All matching parts are appended into this one output file.
                final File outputCss = new File(outDir, String.format("%s.css", basename));
                for (final File file : files) {
                    final String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                    if (file.getName().endsWith("_a.css")) {
                        // Files ending in _a.css are processed line by line, split on CRLF, with
                        // blank lines dropped. Other parts are appended whole.
                        for (final String line : content.split("\r\n")) {
                            if (StringUtils.isBlank(line)) {
                                continue;
                            }
                            // an "/* include name.css" line pulls in the named style sheet
                            if (line.startsWith("/* include ")) {
                                final int cssStart = line.indexOf(" ", 4);
                                final int cssEnd = line.indexOf(".css");
                                final String qualified = line.substring(cssStart + 1, cssEnd) + ".css";
                                this.appendStyle(outputCss, file, FileUtils.readFileToString(new File(this.styleDir, qualified), StandardCharsets.UTF_8));
                            } else {
                                this.appendStyle(outputCss, file, line);
                            }
                        }
                    } else {
                        this.appendStyle(outputCss, file, content);
                    }
                }

            }
        }
    }

    private void appendStyle(final File outputCss, final File sourceFile, final String cssContent) throws IOException {

        // Each chunk is appended after a CRLF, so parts and lines land in the order they are
        // processed.
        FileUtils.writeStringToFile(outputCss, "\r\n" + cssContent, StandardCharsets.UTF_8, true);
        // URLs are gathered from every appended chunk unless its source file name starts with wp2.
        if (!sourceFile.getName().startsWith("wp2")) {
            this.collectUrls(cssContent);
        }
    }

    private void collectUrls(final String css) {

        // For "url(../image/x.png)" the start offset plus 7 lands on "i", giving "image/x.png" up
        // to the closing parenthesis.
        int start = css.indexOf("url(");
        while (start != -1) {
            final int end = css.indexOf(")", start);
            // skips "url(" and the three characters after it
            this.addUrl(css.substring(start + 7, end));
            // The next search begins at the closing parenthesis, so every url( occurrence is
            // visited once.
            start = css.indexOf("url(", end);
        }
    }

    private void addUrl(final String rawUrl) {

        String resolved = rawUrl;
        // A query string is cut off, so "font/a.woff?v=2" is recorded as "font/a.woff".
        final int queryStart = resolved.indexOf("?");
        if (queryStart != -1) {
            resolved = resolved.substring(0, queryStart);
        }
        this.referencedPaths.add(resolved);
    }

}
