/*
 * Unpacks every file entry of a zip archive into a target directory, by default the folder holding
 * the archive. Each entry path is resolved against the target and checked to stay inside it after
 * canonicalization. Its parent folders are then created, and its bytes are copied with both
 * streams closed afterward. Directory entries get no action, so folders appear only as parents of
 * files. totalEntries holds the size of the last archive opened, while processedEntries is never
 * reset and keeps counting across calls on one instance.
 */
package com.zensario.base.tool.archive;

import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

public final class ZipExtractor {

    private int totalEntries;
    private int processedEntries;

    public final void extract(File zipFile) {
        // getParentFile returns null for a bare file name, and entries then resolve against the
        // current working directory.
        File targetDirectory = zipFile.getParentFile();
        extractTo(zipFile, targetDirectory);
    }

    @SneakyThrows
    public final void extractTo(File zipFile, File targetDirectory) {
        try (ZipFile zipFileObj = new ZipFile(zipFile)) {
            totalEntries = zipFileObj.size();
            Enumeration<?> enm = zipFileObj.entries();
            while (enm.hasMoreElements()) {
                processedEntries++;
                ZipEntry zipEntry = (ZipEntry) enm.nextElement();

                if (zipEntry.isDirectory()) {
                } else {
                    File file = new File(targetDirectory, zipEntry.getName());
                    // A null target is checked against new File(""), whose canonical path is the
                    // working directory, matching where entries resolve in that case.
                    File baseDirectory = targetDirectory != null ? targetDirectory : new File("");
                    if (!isInside(baseDirectory, file)) {
                        throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                    }

                    File parentFile = new File(file.getParent());
                    FileOps.createDirectory(parentFile);

                    InputStream in = zipFileObj.getInputStream(zipEntry);
                    OutputStream out = new BufferedOutputStream(Files.newOutputStream(file.toPath()));
                    copyStream(in, out);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static boolean isInside(File baseDirectory, File file) throws IOException {
        String basePath = baseDirectory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    @SneakyThrows
    private static void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int len;
            // Loops while read returns zero or more bytes and stops at -1.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            AppUtils.textHelper.closeQuietly(in, out);
        }
    }

}
