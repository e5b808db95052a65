package com.zensario.base.tool.update;

import com.zensario.base.ApplicationModule;
import com.zensario.base.domain.AppRegistry;
import com.zensario.util.AppUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the update steps left behind by a software update. The updater leaves the work file
 * {@code <home>/bin/software_update.work}, holding the release label that ran before the update.
 * At start-up every running module's {@code com.zensario.<app>.<App>SoftwareUpdateWork} (an
 * UpdateStep, e.g. BookSoftwareUpdateWork) is run with that label as its name, and the file is
 * removed. Without the file nothing happens.
 */
public class SoftwareUpdater {
    private static final Logger logger = Logger.getLogger(SoftwareUpdater.class.getName());

    static File getWorkFile() {
        return new File(AppUtils.getHomeProperty(), "bin/software_update.work");
    }

    public static void runWorkFile() {
        final File workFile = getWorkFile();
        if (!workFile.isFile()) {
            return;
        }
        try {
            // Trimmed so a trailing newline or spaces in the file don't become part of the label
            // passed to each step.
            final String previousVersion = new String(Files.readAllBytes(workFile.toPath()), StandardCharsets.UTF_8).trim();
            for (ApplicationModule module : AppRegistry.getAllApps()) {
                final String app = module.getName();
                // App "book" gives "com.zensario.book.BookSoftwareUpdateWork"; only the first
                // letter is upper-cased.
                final String className = "com.zensario." + app + "." + StringUtils.capitalize(app) + "SoftwareUpdateWork";
                final Class<?> stepClass;
                try {
                    stepClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    continue; // this module has no update steps
                }
                // One module's failing step is logged and does not stop the others.
                try {
                    // A step class without a no-argument constructor, or one that isn't an
                    // UpdateStep, fails here and is logged like a failing run.
                    final UpdateStep step = (UpdateStep) stepClass.getDeclaredConstructor().newInstance();
                    step.setName(previousVersion);
                    step.run();
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "software_update_work_failed(" + className + ")", t);
                }
            }
        } catch (Throwable t) {
            // Covers a failure reading the work file or listing modules; the finally block still
            // deletes the file, so the steps aren't retried.
            logger.log(Level.SEVERE, t.getMessage(), t);
        } finally {
            // Removed in every case, so the steps run only once.
            if (!workFile.delete()) {
                logger.warning("software_update_work_file_not_deleted(" + workFile.getAbsolutePath() + ")");
            }
        }
    }
}
