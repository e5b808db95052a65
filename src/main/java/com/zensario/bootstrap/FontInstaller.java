/*
 * Copies a fixed list of twelve TrueType font files from the application home's web/resource/font
 * folder into the configured font directory, replacing any copies already there. A font whose
 * source file is missing is skipped, and any existing copy of it stays in place.
 */
package com.zensario.bootstrap;

import com.zensario.base.domain.Preference;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class FontInstaller {
    public final void installFonts() throws IOException {
        File targetDir = Preference.FONT_DIR.getDirectory();
        for (String base : new String[]{ "JetBrainsMonoNL-Bold", "JetBrainsMonoNL-BoldItalic", "JetBrainsMonoNL-Italic", "JetBrainsMonoNL-Regular",
                "NotoSans-Bold", "NotoSans-BoldItalic", "NotoSans-Italic", "NotoSans-Regular", "NotoSerif-Bold", "NotoSerif-BoldItalic", "NotoSerif-Italic", "NotoSerif-Regular" }) {
            String fileName = base + ".ttf";
            File targetFile = new File(targetDir, fileName);
            File sourceFile = new File(AppUtils.getHomeProperty(), "/web/resource/font/" + fileName);
            if (sourceFile.exists()) {
                // The old target is deleted first, and copyFileToDirectory keeps the source name,
                // so the new file takes exactly the deleted file's place. An IOException stops the
                // remaining fonts.
                FileOps.deleteFile(targetFile);
                FileUtils.copyFileToDirectory(sourceFile, targetDir);
            }
        }
    }
}
