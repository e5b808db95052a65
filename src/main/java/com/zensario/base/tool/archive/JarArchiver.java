/*
 * Packs a list of files into one deflated JAR, and unpacks a JAR into the configured temporary
 * directory. Callers queue absolute paths with addFile and then call save. save creates the
 * target's parent directory, opens the file and streams each queued file in as a top-level entry
 * named after its last path segment. extract reads entries in order, rejects any whose canonical
 * path leaves the temporary directory, writes each one out and returns the written paths in
 * archive order. The queued list belongs to the instance and is never cleared, so a second save
 * writes the earlier files again plus any added since.
 */
package com.zensario.base.tool.archive;

import com.zensario.base.domain.Preference;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class JarArchiver {

    private static final Logger logger = Logger.getLogger(JarArchiver.class.getName());

    /**
     * Buffer length in bytes, shared by the read buffers and the buffered streams on both the
     * write and extract paths.
     */
    private final int BUFFER_SIZE = 2048;

    /**
     * Absolute paths queued by addFile, in insertion order; duplicates are not filtered out.
     */
    private final List<String> files = new ArrayList<>();

    public final void addFile(File file) {
        files.add(file.getAbsolutePath());
    }

    public final void save(final File file) throws FileNotFoundException {
        saveToPath(file.getAbsolutePath());
    }

    private void saveToPath(final String path) throws FileNotFoundException {
        // The parent is found by cutting the path at its last separator, so the target's directory
        // exists before the stream is opened.
        ensureParentDirectory(path);
        FileOutputStream chargeStream = null;
        try {
            chargeStream = new FileOutputStream(path);
            // writeJar closes the JarOutputStream that wraps this stream, which closes this one
            // too; the quiet close below also covers a failure before writeJar runs.
            writeJar(chargeStream);
        } finally {
            AppUtils.textHelper.closeQuietly(chargeStream);
        }

    }

    @SneakyThrows
    private void writeJar(OutputStream outputStream) {
        JarOutputStream out = null;
        try {
            out = new JarOutputStream(new BufferedOutputStream(outputStream));
            out.setMethod(JarOutputStream.DEFLATED);
            final byte[] data = new byte[BUFFER_SIZE];
            for (String fileName : files) {
                logger.finest("Adding: " + fileName);
                BufferedInputStream in = null;
                try {
                    FileInputStream fis = new FileInputStream(fileName);
                    in = new BufferedInputStream(fis, BUFFER_SIZE);
                    JarEntry jarEntry = new JarEntry(StringUtils.substringAfterLast(fileName, File.separator));
                    out.putNextEntry(jarEntry);
                    int count;
                    // Copies in chunks of at most 2048 bytes until read returns -1 at end of file.
                    while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    AppUtils.textHelper.closeQuietly(in);
                }
            }
        } finally {
            AppUtils.textHelper.closeQuietly(out);
        }
    }

    /**
     * Adding a trailing separator before the prefix test stops a sibling such as /tmp/dir2/x from
     * passing as inside /tmp/dir; canonical paths resolve .. segments first.
     */
    private static boolean isInside(File baseDirectory, File file) throws IOException {
        String basePath = baseDirectory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    private static void ensureParentDirectory(String path) {
        // substringBeforeLast returns the whole string when no separator is present, so a bare
        // name is itself treated as the directory to create.
        String parentDirectory = StringUtils.substringBeforeLast(path, File.separator);
        FileOps.createDirectory(parentDirectory);
    }

    public final List<String> extract(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // IOExceptions from opening or reading are rethrown wrapped in RuntimeException, so
            // extract declares no checked exception.
            return extractJar(in);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            AppUtils.textHelper.closeQuietly(in);
        }
    }

    private List<String> extractJar(InputStream is) throws IOException {
        BufferedInputStream in = null;
        List<String> paths = new ArrayList<>();
        try {
            JarInputStream jin = new JarInputStream(is);
            JarEntry entry;
            while ((entry = jin.getNextJarEntry()) != null) {
                String fileName = entry.getName();
                // Every entry, however deeply nested its name, is placed under the temporary
                // directory with its stored name appended.
                String baseDirectory = Preference.IO_TEMP_DIR.getDirectory() + File.separator;
                String path = baseDirectory + fileName;
                // Names like ../x whose canonical path leaves the temporary directory stop the
                // whole extraction with an IOException, and entries already written stay on disk.
                if (!isInside(new File(baseDirectory), new File(path))) {
                    throw new IOException("Jar entry outside target directory: " + fileName);
                }
                logger.finest("Extracting: " + path);
                in = new BufferedInputStream(jin);
                final byte[] data = new byte[BUFFER_SIZE];
                ensureParentDirectory(path);
                FileOutputStream out = new FileOutputStream(path);
                // Paths are collected in archive order; callers that need another order sort the
                // list themselves.
                paths.add(path);
                BufferedOutputStream dest = null;
                try {
                    dest = new BufferedOutputStream(out, BUFFER_SIZE);
                    int count;
                    while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                        dest.write(data, 0, count);
                    }
                } finally {
                    AppUtils.textHelper.closeQuietly(dest);
                }
            }
        } finally {
            AppUtils.textHelper.closeQuietly(in);
        }
        return paths;
    }

}
