/*
 * Represents one line of an update manifest: an action and a path relative to the install, backup
 * and unpacked-update folders of the owning UpdateExtractor, which must be set through setOwner
 * before any other call. backup copies the installed file or tree into backupDir; apply deletes
 * the installed copy and, for replace, copies the unpacked version in; rollback copies the backup
 * back over the installation. Non-jar files are written through a .tmp sibling and moved into
 * place, and failures there go to FailedResourceBackup instead of stopping the update. With
 * KEEP_WEB_XML on, every step leaves a web.xml file alone.
 */
package com.zensario.base.tool.update;

import com.zensario.base.domain.Preference;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 업데이트 항목
 */
class UpdateItem {
    private static final Logger logger = Logger.getLogger(UpdateItem.class.getName());

    /**
     * Supplies installDir, backupDir and updateDir; each method but toString reads it, so a null
     * owner fails on first use.
     */
    private UpdateExtractor owner;
    /**
     * Compared against "replace" and "remove"; with any other value, apply deletes the installed
     * copy but installs nothing.
     */
    private String action;
    private String relativePath;

    UpdateItem(String action, String relativePath) {
        this.action = action;
        this.relativePath = relativePath;
    }

    final void setOwner(UpdateExtractor owner) {
        this.owner = owner;
    }

    final void backup() {
        final File installedVersion = new File(owner.installDir, relativePath);
        // Nothing is saved for a path that is new in this update, so a later rollback finds no
        // backup and leaves the newly installed file in place.
        if (!installedVersion.exists()) {
            return;
        }
        if (installedVersion.isFile()) {
            if (Preference.KEEP_WEB_XML.isTrue() && installedVersion.getName().equals("web.xml")) {
                return;
            }
            log("\n\tBackup File: " + installedVersion.getAbsolutePath());
            copyItem(installedVersion, owner.backupDir, relativePath);
        } else {
            log("\n\tBackup Directory: " + installedVersion.getAbsolutePath());
            copyDirectory(installedVersion, owner.backupDir, relativePath);
        }
    }

    final void apply() {
        // remove installed version
        final File installedVersion = new File(owner.installDir, relativePath);
        if (installedVersion.exists()) {
            if (installedVersion.isFile()) {
                if (Preference.KEEP_WEB_XML.isTrue() && installedVersion.getName().equals("web.xml")) {
                    log("\n\tKeep web.xml: " + installedVersion.getAbsolutePath());
                    return;
                }
                log("\n\tDelete File: " + installedVersion.getAbsolutePath());
                // For remove, a file that cannot be deleted now is scheduled for deletion at JVM
                // exit; for replace the failed delete is ignored, and the copy below overwrites
                // the file.
                if (installedVersion.exists() && !installedVersion.delete() && "remove".equals(action)) {
                    installedVersion.deleteOnExit();
                }
            } else {
                log("\n\tDelete Directory: " + installedVersion.getAbsolutePath());
                // The whole tree is deleted, so files that the update no longer ships are gone
                // after the copy below.
                deleteFile(installedVersion);
            }
        }
        // install update version
        if ("replace".equals(action)) {
            final File updateVersion = new File(owner.updateDir, relativePath);
            // A replace item with no unpacked counterpart ends with the installed copy deleted and
            // nothing in its place.
            if (updateVersion.exists()) {
                if (updateVersion.isFile()) {
                    log("\n\tCopy File: " + updateVersion.getAbsolutePath());
                    copyItem(updateVersion, owner.installDir, relativePath);
                } else {
                    log("\n\tCopy Directory: " + updateVersion.getAbsolutePath());
                    copyDirectory(updateVersion, owner.installDir, relativePath);
                }
            }
        }
    }

    /**
     * Restores only paths that have a backup; files the update added inside a restored directory
     * are not removed here.
     */
    final void rollback() {
        final File backupItem = new File(owner.backupDir, relativePath);
        if (!backupItem.exists()) {
            return;
        }
        if (backupItem.isFile()) {
            if (Preference.KEEP_WEB_XML.isTrue() && backupItem.getName().equals("web.xml")) {
                return;
            }
            log("\n\tRollback File: " + backupItem.getAbsolutePath());
            copyItem(backupItem, owner.installDir, relativePath);
        } else {
            log("\n\tRollback Directory: " + backupItem.getAbsolutePath());
            copyDirectory(backupItem, owner.installDir, relativePath);
        }
    }

    private void deleteFile(File victim) {
        if (!victim.exists()) {
            return;
        }
        if (victim.isDirectory()) {
            File[] files = victim.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        log(".");
        // The same remove-only deleteOnExit fallback as in apply, applied to each file and folder
        // of the tree.
        if (!victim.delete() && "remove".equals(action)) {
            victim.deleteOnExit();
        }
    }

    /**
     * relativePath is the path under destPath; during directory recursion it differs from the
     * field.
     */
    private void copyItem(final File source, final File destPath, final String relativePath) {
        if (!source.exists()) {
            return;
        }
        final File target = new File(destPath, relativePath);
        FileOps.createDirectory(target.getParentFile());

        // Jar files are written in place through streams rather than through .tmp and a move, and
        // a failure there throws instead of going to FailedResourceBackup.
        if (relativePath.endsWith(".jar")) {    // jar 파일은 스트림으로 내용을 복사
            copyFileContents(source, target);
        } else {
            final Path sourcePath = source.toPath().toAbsolutePath().normalize();
            final Path targetPath = target.toPath().toAbsolutePath().normalize();
            // Example: a target of web/resource/script/app.js gets the staging file app.js.tmp in
            // the same folder, so the move stays on one file system.
            final Path tmpPath = targetPath.resolveSibling(targetPath.getFileName() + ".tmp");

            try {
                Files.createDirectories(tmpPath.getParent());
                Files.copy(sourcePath, tmpPath, StandardCopyOption.REPLACE_EXISTING);

                try {
                    // An atomic replace is tried first; where the file system does not support it,
                    // a plain replacing move is used.
                    Files.move(tmpPath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    log(".");
                } catch (AtomicMoveNotSupportedException atomicMoveNotSupportedException) {
                    try {
                        Files.move(tmpPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ioException) {
                        // Reached only when the fallback move fails; the source file is saved by
                        // FailedResourceBackup if its type is one that class accepts.
                        logger.log(Level.SEVERE, atomicMoveNotSupportedException.getMessage(), ioException);
                        backupFailed(sourcePath);
                    }
                }
            } catch (IOException ioException) {
                logger.log(Level.SEVERE, ioException.getMessage(), ioException);
                // A failure to create the folder or copy into .tmp also goes to
                // FailedResourceBackup, as does an atomic move that fails for any reason other
                // than lack of support.
                backupFailed(sourcePath);
            } finally {
                try {
                    // Removes a staging file left by a failed move; after a successful move it no
                    // longer exists, so this does nothing.
                    Files.deleteIfExists(tmpPath);
                } catch (IOException ignore) { }
            }
        }

        // Shell scripts become executable and readable for the owner and writable for everyone,
        // because ownerOnly is false only on the write call.
        if (relativePath.endsWith(".sh")) {
            log("\n\tChange Mode: " + target.getAbsolutePath());
            target.setExecutable(true);
            target.setReadable(true);
            target.setWritable(true, false);
        }
    }

    /**
     * FailedResourceBackup keeps no state, so a new instance per failure writes into the same
     * fixed folder.
     */
    private static void backupFailed(final Path sourcePath) {
        final FailedResourceBackup task = new FailedResourceBackup();
        task.backup(sourcePath);
    }

    /**
     * Truncates and overwrites the target; unlike the staging path in copyItem, an error is logged
     * and rethrown, which ends the calling step.
     */
    private void copyFileContents(final File source, final File target) {
        InputStream fileReader = null;
        OutputStream fileWriter = null;
        try {
            fileReader = Files.newInputStream(source.toPath());
            fileWriter = Files.newOutputStream(target.toPath());
            int k;
            byte[] b = new byte[1024];
            while ((k = fileReader.read(b)) > 0) {
                fileWriter.write(b, 0, k);
            }
            log(".");
        } catch (IOException exception) {
            logger.log(Level.SEVERE, exception.getMessage(), exception);
            throw new RuntimeException(exception);
        } finally {
            AppUtils.textHelper.closeQuietly(fileReader, fileWriter);
        }
    }

    /**
     * Recurses with relativePath extended by each child name, so source/a/b.txt is copied to
     * destPath/relativePath/a/b.txt; empty subfolders produce nothing, since only file copies
     * create directories.
     */
    private void copyDirectory(final File source, final File destPath, final String relativePath) {
        if (!source.exists()) {
            return;
        }
        File[] files = source.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    copyItem(f, destPath, relativePath + "/" + f.getName());
                } else {
                    copyDirectory(f, destPath, relativePath + "/" + f.getName());
                }
            }
        }
    }

    private static void log(String message) {
        System.out.print(message);
        if (!".".equals(message)) {
            logger.info(message);
        }
    }

    /**
     * Gives the manifest form of the item, for example "replace lib/app.jar".
     */
    @Override
    public String toString() {
        return action + " " + relativePath;
    }
}
