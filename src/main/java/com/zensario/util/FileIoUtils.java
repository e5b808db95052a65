/*
 * Groups file and resource helpers for closing resources without propagating IOException, reading
 * UTF-8 text from the classpath or from disk, and writing or appending text. It also creates and
 * deletes directories, delegating the per-directory work to FileOps. Checked exceptions are either
 * logged, wrapped in RuntimeException, or rethrown undeclared through SneakyThrows in writeText
 * and appendText.
 */
package com.zensario.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class FileIoUtils {
    private static final Logger logger = Logger.getLogger(FileIoUtils.class.getName());

    /**
     * Null entries are skipped, and a failing close is logged at SEVERE before the loop moves on,
     * so one failure does not stop the remaining resources from closing.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
    }

    public static void closeQuietly(Collection<? extends Closeable> closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
    }

    public static String sanitizeFileName(String originalFileName) {
        if (originalFileName != null) {
            // Strips the encoded angle-bracket entities and the characters backslash, slash,
            // colon, asterisk, question mark, double quote, angle brackets and pipe; a null name
            // comes back as null.
            originalFileName = originalFileName.replaceAll("(&lt;)|(&gt;)|[\\\\/:*?\"<>|]", "");
        }
        return originalFileName;
    }

    /**
     * Wraps the named classpath resource in a reader with the given charset; an unknown charset
     * name surfaces as a RuntimeException.
     */
    public static BufferedReader openResourceReader(Class<?> caller, String resourcePath, String encoding) {
        try {
            return new BufferedReader(new InputStreamReader(caller.getResourceAsStream(resourcePath), encoding));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public final String readResourceText(Class<?> caller, String path) {
        InputStream in = null;
        try {
            in = caller.getResourceAsStream(path);
            return IOUtils.toString(in, StandardCharsets.UTF_8);

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Any failure, including a missing file, is wrapped with a message naming the file, and the
     * stream is closed in finally either way.
     */
    public final String readFileText(File file) {
        InputStream in = null;
        try {
            in = Files.newInputStream(file.toPath());
            return IOUtils.toString(in, StandardCharsets.UTF_8);

        } catch (Exception e) {
            throw new RuntimeException(file + " not found.", e);
        } finally {
            closeQuietly(in);
        }
    }

    public static File getOrCreateDirectory(File parentDirectory, String subName) {
        File file;
        // Creates the directory at that path, along with any missing parents.
        FileOps.createDirectory(file = new File(parentDirectory, subName));
        // The File is returned whether or not creation succeeded, since FileOps only logs a failed
        // mkdirs.
        return file;
    }

    public static File getOrCreateDirectory(String pathname, String subName) {
        File file;
        FileOps.createDirectory(file = new File(pathname, subName));
        return file;
    }

    /**
     * Children are deleted depth first before their directory, and a null listing skips the
     * children; a directory that still will not delete is only logged by FileOps, whereas a plain
     * file that fails raises IOException.
     */
    public final void deleteRecursively(File file) throws IOException {
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File each : files) {
                    deleteRecursively(each);
                }
            }

            FileOps.deleteFile(file);
            return;
        }

        if (!file.delete()) {
            throw new IOException(file.getName() + "_is_not_deleted");
        }
    }

    /**
     * Null is ignored and a missing file is not an error; only an I/O failure during deletion is
     * rethrown, with the path in the message.
     */
    public static void deleteIfExists(File file) {
        if (file == null) {
            return;
        }

        final Path path = file.toPath();
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new RuntimeException(String.format("file(%s)_delete_failed", path), e);
        }
    }

    @SneakyThrows
    public static void writeText(File file, String text) {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    @SneakyThrows
    public static void appendText(File file, String text) {
        // The true flag appends to the end of the file instead of replacing its contents.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8, true);
    }

    public static String toUnixPath(File file) {
        // Backslashes become forward slashes so Windows absolute paths read like Unix ones; any
        // drive letter is kept.
        return file.getAbsolutePath().replace('\\', '/');
    }

}
