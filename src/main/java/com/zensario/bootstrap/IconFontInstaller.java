/*
 * Copies the single icon font file from the application home's font resources into the configured
 * font directory when the source exists. Unlike the text fonts, the old target is not deleted
 * first.
 */
package com.zensario.bootstrap;

import com.zensario.base.domain.Preference;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class IconFontInstaller {
    public final void installFonts() throws IOException {
        File targetDir = Preference.FONT_DIR.getDirectory();
        for (String base : new String[]{ "MaterialSymbolsRounded-ExtraLight" }) {
            String fileName = base + ".ttf";
            File sourceFile = new File(AppUtils.getHomeProperty(), "/web/resource/font/" + fileName);
            if (sourceFile.exists()) {
                FileUtils.copyFileToDirectory(sourceFile, targetDir);
            }
        }
    }
}
