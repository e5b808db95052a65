/*
 * Deletes each .png file directly inside the theme preview directory, logs every removal with the
 * requesting user, and reports how many files matched. When the directory is missing or cannot be
 * listed, no result message is set.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.util.FileOps;

import java.io.File;
import java.util.logging.Logger;

public class PreviewImageCommand extends Command {
    private static final Logger logger = Logger.getLogger(PreviewImageCommand.class.getName());

    @Override
    public final String getCommandNames() {
        return "clear-preview-image";
    }

    @Override
    public final void execute(CommandLine commandLine) {
        File directory;

        if ((directory = Preference.THEME_PREVIEW_DIR.getDirectory()).exists()) {
            File[] files;

            if ((files = directory.listFiles(file -> file.getName().endsWith(".png"))) != null) {
                FileOps.forEachFile(files, file -> {
                    FileOps.deleteFile(file);
                    logger.info(new StringBuilder("preview_image(").append(file.getName()).append(")_removed_by_").append(RequestContext.getUser()).toString());
                });
                // The count is the length of the matched array, not a count of confirmed
                // deletions.
                commandLine.setResult(String.format("The preview images(%d) are removed.", files.length));
            }
        }
    }
}
