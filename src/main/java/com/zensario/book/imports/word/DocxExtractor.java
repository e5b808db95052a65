package com.zensario.book.imports.word;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.archive.ZipExtractor;
import com.zensario.util.AppUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks a zip package (a .docx, or an XML book or style package) into a fresh folder under the
 * temporary directory; closing removes that folder again.
 */
public final class DocxExtractor implements AutoCloseable {

    private File directory;

    public final File extract(File archive) {
        // A random folder name gives each extraction its own directory, so imports running at the
        // same time share no files.
        directory = Preference.IO_TEMP_DIR.getFile(AppUtils.generateRandomHex());
        new ZipExtractor().extractTo(archive, directory);
        return directory;
    }

    @Override
    public final void close() {
        if (directory != null) {
            // Failures are ignored, so close never throws; clearing the field makes a second close
            // do nothing.
            FileUtils.deleteQuietly(directory);
            directory = null;
        }
    }
}
