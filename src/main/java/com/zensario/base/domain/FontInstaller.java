/*
 * Copies every .ttf file from the font folder under the home property's web resources into the
 * directory given by Preference.FONT_DIR. Each file is copied byte by byte through buffered
 * streams, overwriting a target of the same name.
 */
package com.zensario.base.domain;

import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;
import com.zensario.util.FileOps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FontInstaller {
    public final void installFonts() {
        FileOps.forEachFile(new File(AppUtils.getHomeProperty() + "/web/resource/font").listFiles(), file -> {
            // Subdirectories and files without the .ttf suffix are skipped, and the suffix check
            // is case-sensitive.
            if (!file.isFile() || !file.getName().endsWith(".ttf")) return;

            BufferedOutputStream output = null;
            BufferedInputStream input = null;

            try {
                File target = new File(Preference.FONT_DIR.getDirectory(), file.getName());

                output = new BufferedOutputStream(Files.newOutputStream(target.toPath()));
                input = new BufferedInputStream(Files.newInputStream(file.toPath()));

                int piece;

                while ((piece = input.read()) != -1) {
                    output.write(piece);
                }
            } catch (IOException e) {
                // An I/O failure becomes an unchecked exception, which stops the loop; fonts
                // copied earlier stay in place.
                throw new RuntimeException();
            } finally {
                // Both streams are closed in finally whichever way the copy ends, and either may
                // still be null if opening failed.
                FileIoUtils.closeQuietly(output);
                FileIoUtils.closeQuietly(input);
            }
        });
    }
}
