package com.zensario.book.imports.word;

import com.zensario.base.domain.Preference;
import com.zensario.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks a zip package (a .docx, or an XML book or style package) into a fresh folder under the
 * temporary directory; closing removes that folder again.
 */
public final class DocxExtractor implements AutoCloseable {

    private File directory;

    /**
     * Entries that would land outside the target folder (e.g. through "../") are refused.
     */
    public final File extract(File archive) throws IOException {
        directory = Preference.IO_TEMP_DIR.getFile(AppUtils.generateRandomHex());
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("unable_to_create_directory(" + directory.getAbsolutePath() + ")");
        }
        String base = directory.getCanonicalPath() + File.separator;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(archive.toPath()));
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(directory, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("invalid_zip_entry(" + entry.getName() + ")");
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
        return directory;
    }

    @Override
    public final void close() {
        if (directory != null) {
            FileUtils.deleteQuietly(directory);
            directory = null;
        }
    }
}
