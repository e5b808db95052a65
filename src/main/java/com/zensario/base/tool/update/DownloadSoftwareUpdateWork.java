/*
 * Runs as an asynchronous work unit that posts the installation's version, app key and user locale
 * to the update server's download endpoint and saves the returned archive into the update
 * directory. It then computes the file's SHA-256 digest and compares it with the value the server
 * sent in a response header, and hands the file to UpdateApplier when the check passes or is
 * turned off. The downloader field is created inside doWork and read by getProgress, so progress
 * reports 1 until the request exists. decorateJson reports the extraction work directory that
 * UpdateExtractor publishes as a system property.
 */
package com.zensario.base.tool.update;

import com.zensario.AppVersion;
import com.zensario.UpdateProblem;
import com.zensario.ErrorType;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.base.tool.security.Algorithm;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.util.FileDigest;
import com.zensario.work.Work;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadSoftwareUpdateWork extends Work {
    private static final Logger logger = Logger.getLogger(DownloadSoftwareUpdateWork.class.getName());

    private final String fileName;
    private final User user;
    /**
     * Null until doWork runs; getProgress is polled separately and uses the null state to mean the
     * download has not started.
     */
    private HttpRequest downloader;

    public DownloadSoftwareUpdateWork(final String fileName, final User user) {
        this.fileName = fileName;
        this.user = user;
    }

    @Override
    protected final void doWork() {
        downloader = new HttpRequest(Preference.UPDATE_SERVER_URL.getString() + "/download");
        // The major_version form value depends only on what isVersion70Installed reports.
        if (AppUtils.isVersion70Installed()) {
            downloader.addFormParam("major_version", "2027");
        } else {
            downloader.addFormParam("major_version", "2025");
        }
        downloader.addFormParam("current_version", AppVersion.getProductName());
        downloader.addFormParam("server_id", AppRegistry.getAppKey());
        downloader.addFormParam("locale", user.getLocale().toString());
        // The archive keeps the caller-supplied name; UpdateApplier later deletes it unless the
        // name has the expected prefix and a .tar.gz or .zip suffix.
        final File updateTar = new File(Preference.UPDATE_DIR.getDirectory(), fileName);
        downloader.download(updateTar);
        logger.info("software_update(" + updateTar.getName() + ")_downloaded_by_" + user +
            "/current_version_is_" + AppVersion.getProductName());

        // Read only after the download finishes; if the header is absent this is null, and a null
        // never equals a computed digest, so the check fails when it is enabled.
        final String expectedChecksum = downloader.getHeaderField("X-3R-Checksum");
        final String actualChecksum = new FileDigest().computeDigest(updateTar, Algorithm.SHA_256);
        logger.info("checksum(expected): " + expectedChecksum);
        logger.info("checksum(actual):   " + actualChecksum);
        // With CHECK_UPDATE_FILE_CHECKSUM off, the archive is applied whatever the comparison
        // gives; the two log lines above still record both values.
        if (Preference.CHECK_UPDATE_FILE_CHECKSUM.isTrue() &&
            (actualChecksum == null || !actualChecksum.equals(expectedChecksum))) {
            this.setAppError(ErrorType.CHECKSUM_MISMATCH);
            logger.log(Level.SEVERE,
                String.format("Checksum mismatch happened(%s/%s).", expectedChecksum, actualChecksum));
            if (updateTar.exists() && updateTar.delete()) {
                logger.info(String.format("File(%s) deleted.", updateTar.getAbsolutePath()));
                return;
            }
        } else {
            new UpdateApplier().apply(updateTar);
        }
    }

    @Override
    public final JsonObject decorateJson(JsonObject json) {
        // Only a completed work reports a result; the name is the work directory set by
        // UpdateExtractor.extract and cleared by its cleanup, so it is null after a rejected
        // update.
        if (this.isCompleted()) {
            json.putObject("result", object ->
                object.putString("name", System.getProperty(UpdateProblem.SOFTWARE_UPDATE_WORK_DIRECTORY.name()))
            );
        }
        return json;
    }

    @Override
    protected final int getProgress() {
        if (downloader != null) {
            // Example: a downloader progress of 100 is reported as 95 here, so the download alone
            // never shows the work as fully done.
            return Math.min(95, downloader.getProgress());
        }
        return 1;
    }

    @Override
    protected final boolean isAsync() {
        return true;
    }
}
