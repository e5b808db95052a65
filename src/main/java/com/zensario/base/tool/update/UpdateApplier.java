/*
 * Checks a downloaded update archive by name, extracts it through UpdateExtractor, and decides
 * whether the update is acceptable. It compares the version.properties inside the archive with the
 * installed book module's license version and with the running Java specification version. Results
 * go into UpdateProblem system properties: UNSUPPORTED_MAJOR_UPDATE is set or cleared, and
 * UNSUPPORTED_JAVA_UPDATE holds the required Java version when that version is newer. When either
 * check rejects the update, the extracted work directory is removed; otherwise it stays, and its
 * path remains in the work-directory property.
 */
package com.zensario.base.tool.update;

import com.zensario.UpdateProblem;
import com.zensario.base.ApplicationModule;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.license.License;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class UpdateApplier {
    private static final Logger logger = Logger.getLogger(UpdateApplier.class.getName());

    public final void apply(final File updateTar) {
        final String tarPath = updateTar.getAbsolutePath();

        final UpdateExtractor extractor = new UpdateExtractor();
        // The field is assigned directly because extract and deleteRecursively read it, so it must
        // be set before either runs.
        extractor.archive = new File(tarPath);
        // 3rabbitz 업데이트 압축 파일(.tar.gz, .zip)이 아니면 삭제하고 종료
        final File archive = extractor.archive;
        // Example: a name without the expected prefix, or one ending in .tar instead of .tar.gz,
        // fails here and the file is deleted without extraction.
        if (!archive.exists() || !archive.getName().startsWith("3rabbitz") ||
            !(archive.getName().endsWith(".tar.gz") || archive.getName().endsWith(".zip"))) {
            extractor.deleteRecursively(extractor.archive);
            return;
        }
        // Both flags start true, so a skipped check counts as accepted; a check is skipped when
        // the version file is missing or the ignore property is "true".
        boolean componentVersionAccept = true;
        boolean javaVersionAccept = true;
        // extract runs outside the try, so an extraction failure propagates without the finally
        // below touching the UpdateProblem properties.
        extractor.extract();
        try {
            // 업데이트의 주 버전이 설치된 book 컴포넌트의 버전보다 높으면 지원하지 않는 업데이트
            final File updateVersionFile = new File(extractor.updateDir, "bin/version.properties");
            if (!"true".equals(System.getProperty("3rabbitz.ignore_software_update_version_check")) &&
                updateVersionFile.exists()) {
                final Properties updateConfig = new Properties();
                InputStream updateConfigReader = null;
                try {
                    updateConfigReader = Files.newInputStream(updateVersionFile.toPath());
                    updateConfig.load(updateConfigReader);
                    // Only the integer before the first dot is compared; a book version of "5.2.1"
                    // gives 5.
                    int updateMajorVersion = parseMajorVersion(updateConfig.getProperty("build.book_version"));
                    int componentVersion = 0;
                    // If several non-base modules are named book, the last one seen decides; zero
                    // means none was found, which disables the major check below.
                    for (ApplicationModule module : AppRegistry.getAllApps()) {
                        if (module.isNonBase()) {
                            final License license = module.getLicense();
                            if ("book".equals(module.getName())) {
                                componentVersion = parseMajorVersion(license.getVersion());
                            }
                        }
                    }
                    logger.info("major_book_version_to_update_is_" + updateMajorVersion);
                    // Example: installed book 4 with update 5 is rejected, while installed 5 with
                    // update 4 is accepted, because only a newer update major is refused.
                    if (componentVersion > 0 && componentVersion < updateMajorVersion) {
                        componentVersionAccept = false;
                        logger.info("unsupported_book_major_update(current: " + componentVersion +
                            ", target: " + updateMajorVersion + ")");
                    }
                    final String updateJavaVersion = updateConfig.getProperty("build.java_version");
                    if (StringUtils.isNotBlank(updateJavaVersion)) {
                        String currentJavaVersion = System.getProperty("java.specification.version");
                        // Example: the update requires "11" and the JVM reports "1.8"; these parse
                        // as 11 and 8, so the update is refused and the required version recorded.
                        if (parseJavaMajorVersion(updateJavaVersion) > parseJavaMajorVersion(currentJavaVersion)) {
                            javaVersionAccept = false;
                            System.setProperty(UpdateProblem.UNSUPPORTED_JAVA_UPDATE.name(), updateJavaVersion);
                        }
                    }
                } finally {
                    AppUtils.textHelper.closeQuietly(updateConfigReader);
                }
            }
        } catch (Throwable throwable) {
            // Any failure while reading or comparing counts as a rejection, so the finally below
            // marks the major-update problem and cleans up before the wrapped exception leaves.
            componentVersionAccept = false;
            throw new RuntimeException(throwable);
        } finally {
            if (componentVersionAccept) {
                System.clearProperty(UpdateProblem.UNSUPPORTED_MAJOR_UPDATE.name());
            } else {
                System.setProperty(UpdateProblem.UNSUPPORTED_MAJOR_UPDATE.name(), "true");
            }
            if (javaVersionAccept) {
                System.clearProperty(UpdateProblem.UNSUPPORTED_JAVA_UPDATE.name());
            }
            // cleanup deletes the work directory and clears its system property, so the download
            // work's decorateJson then reports no name.
            if (!componentVersionAccept || !javaVersionAccept) {
                extractor.cleanup();
            }
        }
    }

    /**
     * Drops a leading "1." and keeps the leading digits: "1.8" gives 8, "17.0.2" gives 17, and a
     * string with no leading digits gives 0.
     */
    private static int parseJavaMajorVersion(String version) {
        String v = version.trim();
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(v.substring(0, end));
    }

    /**
     * Returns the digits before the first dot, so "3.4" gives 3.
     */
    private static int parseMajorVersion(String version) {
        int seq = version.indexOf(".");
        return Integer.parseInt(version.substring(0, seq));
    }
}
