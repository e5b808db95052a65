/*
 * Unpacks an update archive into a timestamped work directory next to it, and holds the paths the
 * rest of the update uses: backupDir for saved originals, updateDir inside temp for the unpacked
 * update, and installDir for the installation home. extract publishes the work directory as a
 * system property and writes each zip or tar entry under temp after checking that the entry cannot
 * escape that folder. It then deletes the archive and any intermediate .tar, whether or not
 * extraction succeeded. cleanup clears the property and removes the whole work directory.
 */
package com.zensario.base.tool.update;

import com.zensario.UpdateProblem;
import com.zensario.base.tool.tar.TarEntry;
import com.zensario.base.tool.archive.tar.TarInputStream;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 소프트웨어 업데이트 패키지 해제 처리
 */
public final class UpdateExtractor {
    private static final Logger logger = Logger.getLogger(UpdateExtractor.class.getName());

    /* default */ File archive;
    /* default */ File updateDir;
    /* default */ File backupDir;
    /* default */ File installDir;
    /**
     * Extraction root and the boundary that resolveEntry enforces; entries land relative to it, so
     * only entries under the folder named by updateDir end up in updateDir.
     */
    private File tempDir;
    /**
     * Root of everything cleanup deletes; null until setWorkDirectory runs.
     */
    private File workDir;

    /**
     * Sets every path field and creates the backup folder, the temp folder and the update folder
     * inside temp; installDir comes from the home property, not from baseDir.
     */
    public final void setWorkDirectory(String baseDir) {
        workDir = new File(baseDir);
        backupDir = new File(workDir, "backup");
        tempDir = new File(workDir, "temp");
        updateDir = new File(tempDir, "3rabbitz");

        FileOps.createDirectory(backupDir);
        FileOps.createDirectory(tempDir);
        FileOps.createDirectory(updateDir);

        installDir = new File(AppUtils.getHomeProperty());
    }

    final void extract() {
        // The current time in milliseconds names the folder, so an archive in /u unpacks under
        // /u/<millis> and separate runs normally get separate directories.
        setWorkDirectory(archive.getParent() + "/" + System.currentTimeMillis());
        // Published before extraction starts; only cleanup clears it, so it stays set after a
        // failed extraction.
        System.setProperty(UpdateProblem.SOFTWARE_UPDATE_WORK_DIRECTORY.name(), workDir.getAbsolutePath());

        File gunZipped = null;
        try {
            if (archive.getName().endsWith(".zip")) {
                log("Unzip " + archive.getAbsolutePath() + " ");
                // Zip entries are streamed one by one; directory entries are skipped because each
                // file creates its own parent folders.
                final ZipInputStream zipper = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive.toPath())));
                try {
                    ZipEntry zipEntry;
                    while ((zipEntry = zipper.getNextEntry()) != null) {
                        if (!zipEntry.isDirectory()) {
                            File extractedZip = resolveEntry(zipEntry.getName());
                            FileOps.createDirectory(extractedZip.getParentFile());
                            byte data[] = new byte[1024];
                            FileOutputStream fout = new FileOutputStream(extractedZip);
                            BufferedOutputStream bout = new BufferedOutputStream(fout, 1024);
                            int count;
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // of the archive, so this loop copies exactly one entry.
                            while ((count = zipper.read(data, 0, 1024)) != -1) {
                                bout.write(data, 0, count);
                            }
                            log(".");
                            bout.flush();
                            bout.close();
                        }
                    }
                } finally {
                    AppUtils.textHelper.closeQuietly(zipper);
                }
            } else {
                log("Gunzip " + archive.getAbsolutePath() + " ");
                // gunzip writes a full .tar copy to disk first; the finally below deletes it along
                // with the archive.
                gunZipped = gunzip();
                log("\nUntar " + gunZipped.getAbsolutePath() + " ");
                TarInputStream tarIn = null;
                try {
                    tarIn = new TarInputStream(Files.newInputStream(gunZipped.toPath()));
                    TarEntry tarInputEntry = tarIn.getNextEntry();
                    while (tarInputEntry != null) {
                        File destPath = resolveEntry(tarInputEntry.getName());
                        // File entries create their parents first, because a file may be listed
                        // before its folder; directory entries are created even when empty.
                        if (!tarInputEntry.isDirectory()) {
                            FileOps.createDirectory(destPath.getParentFile());
                            FileOutputStream fout = new FileOutputStream(destPath);
                            tarIn.copyCurrentEntry(fout);
                            log(".");
                            fout.close();
                        } else {
                            FileOps.createDirectory(destPath);
                        }
                        tarInputEntry = tarIn.getNextEntry();
                    }
                } finally {
                    AppUtils.textHelper.closeQuietly(tarIn);
                }
            }
        } catch (Throwable throwable) {
            // Wrapped unchecked so callers such as UpdateApplier.apply need not declare I/O
            // errors; files already written stay in the work directory.
            throw new RuntimeException(throwable);
        } finally {
            // The archive is deleted on failure as well; deleteRecursively ignores null, which
            // covers the zip branch where gunZipped stays null.
            deleteRecursively(archive);
            deleteRecursively(gunZipped);
        }
    }

    /**
     * Canonical paths resolve .. segments and links, so an entry like ../../bin/x resolves outside
     * tempDir and is refused with an IOException; comparing against basePath plus the separator
     * stops a sibling such as temp2 from passing a plain prefix test.
     */
    private File resolveEntry(final String entryName) throws IOException {
        final File target = new File(tempDir, entryName);
        final String basePath = tempDir.getCanonicalPath();
        final String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid archive entry(" + entryName + ").");
        }
        return target;
    }

    private File gunzip() {
        InputStream gIn = null;
        OutputStream fOut = null;
        try {
            // Example: /u/update.tar.gz is written out as /u/update.tar in the same folder.
            File out = new File(archive.getAbsolutePath().replaceAll(".gz", ""));
            gIn = new GZIPInputStream(Files.newInputStream(archive.toPath()));
            fOut = Files.newOutputStream(out.toPath());
            byte[] buf = new byte[1024];
            int i = 0;
            int k;
            while ((k = gIn.read(buf)) > 0) {
                fOut.write(buf, 0, k);
                // Prints one progress dot per 1001 reads, then restarts the count from zero.
                if (i++ == 1000) {
                    i = 0;
                    log(".");
                }
            }
            return out;
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        } finally {
            AppUtils.textHelper.closeQuietly(gIn, fOut);
        }
    }

    public final void cleanup() {
        System.clearProperty(UpdateProblem.SOFTWARE_UPDATE_WORK_DIRECTORY.name());
        deleteRecursively(workDir);
    }

    /* default */ void deleteRecursively(File victim) {
        // A null or missing path is a no-op, so callers may pass a path that was never set.
        if (victim == null || !victim.exists()) {
            return;
        }
        // Children are deleted first, because a non-empty directory cannot be removed.
        if (victim.isDirectory()) {
            File[] items = victim.listFiles();
            if (items != null) {
                for (File item : items) {
                    deleteRecursively(item);
                }
            }
        }
        log(".");
        FileOps.deleteFile(victim);
    }

    /**
     * Dots go only to standard output as progress marks; any other message is also written to the
     * logger.
     */
    private static void log(String message) {
        System.out.print(message);
        if (!".".equals(message)) {
            logger.info(message);
        }
    }
}
