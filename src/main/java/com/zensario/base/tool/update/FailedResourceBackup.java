/*
 * Keeps copies of web resource files that could not be written during an update, so they can be
 * put back in place later. backup copies a source file into an update-failed-resource folder under
 * the DB directory, creating that folder if needed, and does so only for .js, .css and .woff2
 * files and version.properties. restore copies each saved file back into the install home by its
 * type, then deletes every backup file and the folder whether or not the copy worked. Both methods
 * log and swallow every Throwable, so callers never see a failure.
 */
package com.zensario.base.tool.update;

import com.zensario.base.domain.Preference;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 자원 복사에 실패한 경우, 백업 디렉터리로 복사해 자원 갱신 실패 방지
 */
public class FailedResourceBackup {
    private static final Logger logger = Logger.getLogger(FailedResourceBackup.class.getName());

    public final void backup(final Path sourcefile) {
        try {
            final String filename = sourcefile.getFileName().toString();
            // Any other file is ignored without logging; for example app.jar returns here and
            // nothing is saved.
            if (!filename.endsWith(".js") && !filename.endsWith(".css") && !filename.endsWith(".woff2") &&
                !filename.equals("version.properties")) {
                return;
            }
            // Files are stored flat by name only, so two sources with the same name replace each
            // other and the last backup wins.
            final File target = new File(getBackupDirectory(true), filename);
            Files.copy(sourcefile, target.toPath().toAbsolutePath().normalize(), StandardCopyOption.REPLACE_EXISTING);
            logger.info(String.format("failed resource file(%s) copied.", target.getAbsolutePath()));
        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, throwable.getMessage(), throwable);
        }
    }

    public final void restore() {
        try {
            final File backupDirectory = getBackupDirectory(false);
            // Passing false avoids creating the folder just to find nothing to restore.
            if (!backupDirectory.exists()) {
                return;
            }
            try {
                // listFiles returns null on an I/O error; the loop is then skipped, but the
                // finally still tries to delete the folder.
                final File[] backupItems = backupDirectory.listFiles();
                if (backupItems != null) {
                    for (final File backupItem : backupItems) {                         // 자원 파일 복원이 실패할 경우 최대한
                        if (backupItem.isFile()) {                                     // 복원하고 나머지는 삭제한다.
                            final String filename = backupItem.getName();
                            final File replace;
                            if (filename.endsWith(".js")) {
                                replace = new File(
                                        AppUtils.getHomeProperty() + "/web/resource/script", filename);
                            } else if (filename.endsWith(".css")) {
                                replace = new File(
                                        AppUtils.getHomeProperty() + "/web/resource/style", filename);
                            } else if (filename.endsWith(".woff2")) {
                                replace = new File(
                                        AppUtils.getHomeProperty() + "/web/resource/font/icon", filename);
                            } else if (filename.equals("version.properties")) {
                                replace = new File(AppUtils.getHomeProperty() + "/bin", filename);
                            } else {
                                // Unknown names get no destination, but they are still deleted
                                // below.
                                replace = null;
                            }
                            if (replace != null) {
                                try {
                                    Files.copy(backupItem.toPath(), replace.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                    logger.info(String.format("failed resource file(%s) restored.", backupItem.getAbsolutePath()));
                                } catch (IOException exception) {
                                    logger.log(Level.SEVERE,
                                        String.format("failed resource file(%s) restore failed.", backupItem.getAbsolutePath()), exception);
                                }
                            }
                            // Runs after both a successful and a logged failed copy; if this
                            // delete throws, the loop stops, and the finally below then attempts
                            // the folder deletion.
                            Files.delete(backupItem.toPath()); // 복원에 실패하더라도 백업 파일은 삭제
                        }
                    }
                }
            } finally {                         // 복원에 실패하더라도 백업 디렉터리만은 삭제
                // Files.delete fails on a non-empty directory, so the folder is removed only when
                // every file inside it was deleted; otherwise the outer catch logs the exception.
                Files.delete(backupDirectory.toPath());
            }
        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, throwable.getMessage(), throwable);
        }
    }

    /**
     * The create flag lets backup make the folder on demand, while restore only looks for an
     * existing one.
     */
    private static File getBackupDirectory(final boolean create) {
        return Preference.DB_DIR.getDirectory("update-failed-resource", create);
    }
}
