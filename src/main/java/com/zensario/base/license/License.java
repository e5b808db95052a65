/*
 * Holds one application's license terms and judges them against the running server. checkStatus
 * applies server, version and trial checks in that order and returns the first failure. toJson2
 * combines that status with labels, times and, for some app types, user and book usage for
 * display. The static toJsonArray lists licenses of installed non-base apps plus parsed license
 * files whose app is not installed. save writes raw license text to a per-app file under the home
 * directory.
 */
package com.zensario.base.license;

import com.zensario.AppType;
import com.zensario.AppVersion;
import com.zensario.base.ApplicationModule;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.LicenseChecker;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.security.Hasher;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class License {

    private static final Logger logger = Logger.getLogger(License.class.getName());

    public static JsonArray toJsonArray() {
        final JsonArray jsonArray = new JsonArray();

        // Installed non-base apps report through the license attached to them, so a license file
        // for an installed app is not listed a second time below.
        for (final ApplicationModule app : AppRegistry.getAllApps()) {
            if (app.isNonBase()) {
                jsonArray.addValue(app.getLicense().toJson2());
            }
        }

        for (final License license : LicenseLoader.loadLicenses()) {
            final License license2 = license;
            final License license3 = license;
            // appName was lowercased in the constructor, so the registry lookup uses the lowercase
            // form.
            if (!AppRegistry.hasApp(license.appName)) {
                jsonArray.addValue(license2.toJson2());
            }
        }
        return jsonArray;
    }

    private final String appName;
    private final String version;
    private String serverId;
    private int userLimit;
    private int bookLimit;
    private LicenseType licenseType;
    private long expireTime;
    private long issuedTime;

    public License(final String appName, final String version) {
        // Lowercasing lets the name serve both as a package segment in LicenseLoader and,
        // uppercased again, as an AppType constant name.
        this.appName = appName.toLowerCase();
        this.version = version;
    }

    public final boolean isTrial() {
        // BOOK_PLUS licenses count as trials whatever their type, so they also expire by
        // expireTime.
        return this.licenseType == LicenseType.TRIAL || this.getAppType() == AppType.BOOK_PLUS;
    }

    public final String serialize() {
        return appName + "/" + version + "/" + serverId + "/"
                + userLimit + "/" + bookLimit + "/"
                + licenseType.toString() + "/" + expireTime + "/" + issuedTime;
    }

    public final String getAppName() {
        return appName;
    }

    public final String getMajorVersion() {
        // Example: version "3.2.1" gives "3".
        return StringUtils.substringBefore(this.version, ".");
    }

    public final String getServerId() {
        return serverId;
    }

    public final void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public final int getUserLimit() {
        return userLimit;
    }

    public final void setUserLimit(final int userLimit) {
        this.userLimit = userLimit;
    }

    public final int getBookLimit() {
        return bookLimit;
    }

    public final void setBookLimit(final int bookLimit) {
        this.bookLimit = bookLimit;
    }

    public final LicenseType getLicenseType() {
        return licenseType;
    }

    public final void setLicenseType(final LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public final long getExpireTime() {
        return expireTime;
    }

    public final void setExpireTime(final long expireTime) {
        this.expireTime = expireTime;
    }

    public final long getIssuedTime() {
        return issuedTime;
    }

    public final void setIssuedTime(final long issuedTime) {
        this.issuedTime = issuedTime;
    }

    public final LicenseStatus checkStatus() {
        // Only the first failing check is reported, so a wrong server id hides a version mismatch
        // or an expired trial.
        if (!this.verifyServerId(AppRegistry.getAppKey())) {
            logger.warning("Invalid license for serverid");
            return LicenseStatus.INVALID_SERVER_ID;
        } else if (!this.verifyVersion()) {
            logger.warning("Invalid license for version");
            return LicenseStatus.INVALID_VERSION;
        } else if (this.isTrialExpired()) {
            logger.warning("Trial period terminated");
            return LicenseStatus.TERMINATED_TRIAL;
        } else {
            return LicenseStatus.NORMALITY;
        }
    }

    // The server id must match the application key and its hash must be one of the valid keys
    private boolean verifyServerId(final String appKey) {
        if (!this.serverId.equals(appKey)) {
            return false;
        }

        boolean verified = false;

        // Any exception while hashing or listing keys is logged, and the license is treated as
        // unverified.
        try {
            final String key = Hasher.hashKey(appKey);
            for (final String mac : Hasher.listValidKeys()) {
                if (mac.equals(key)) {
                    verified = true;
                    break;
                }
            }
        } catch (final Exception e) {
            logger.severe(AppUtils.stackTraceToString(e));
        }
        return verified;
    }

    private boolean verifyVersion() {
        final AppType appType = this.getAppType();

        // BOOK_PLUS always passes the version check, and BACKUP passes whenever the app is not in
        // production.
        if (appType == AppType.BOOK_PLUS) {
            return true;
        }

        if (appType == AppType.BACKUP && !AppUtils.isProduction()) {
            return true;
        }

        String bookVersion = null;
        // Only BACKUP, BOOK and HOME compare against the installed book version; every other type
        // fails at the null check below.
        if (appType == AppType.BACKUP || appType == AppType.BOOK || appType == AppType.HOME) {
            bookVersion = AppVersion.bookVersion;
        }

        if (bookVersion == null) {
            return false;
        } else if (this.licenseType == LicenseType.DEVELOP) {
            // DEVELOP licenses skip the number comparison and need only a version starting with
            // "@build.".
            return this.version.startsWith("@build.");
        } else {
            // The license's major version must be at least the installed one. Example: installed
            // "4.1" with license "5.0" passes since 4 <= 5, while license "3.9" fails. A
            // non-numeric major throws NumberFormatException.
            return Integer.parseInt(StringUtils.substringBefore(bookVersion, ".")) <= Integer.parseInt(this.getMajorVersion());
        }
    }

    public final boolean isTrialExpired() {
        // A non-trial license never expires here, whatever expireTime holds.
        return this.isTrial() && this.expireTime < System.currentTimeMillis();
    }

    public final String getVersion() {
        return version;
    }

    public final void save(final String value) {
        // Every space in the supplied text becomes the platform line separator before writing.
        final String content = value.replaceAll(" ", AppUtils.lineSeparator());
        BufferedWriter output = null;
        try {
            // FileWriter truncates an existing file, so each save replaces the whole license file.
            output = new BufferedWriter(new FileWriter(this.getLicenseFile()));
            output.write(content);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileIoUtils textHelper = AppUtils.textHelper;
            FileIoUtils.closeQuietly(output);
        }
    }

    private File getLicenseFile() {
        // Example: app "book" maps to "book.license" in the home directory, the directory
        // LicenseLoader scans.
        return new File(AppUtils.getHomeProperty(), this.appName + ".license");
    }

    public final ApplicationModule getApplication() {
        // Each call instantiates a fresh module by reflection and attaches this license to it.
        final ApplicationModule app = LicenseLoader.loadApplication(this.appName);
        app.setLicense(this);
        return app;
    }

    private String getAppLabel() {
        return I18n.translate("label." + this.appName + "_app");
    }

    private String getUserInfo() {
        // Formats the limit with its unit, then in parentheses the getMaxUsers count with its own
        // unit label.
        return new StringBuilder()
                .append(this.userLimit)
                .append(I18n.translate("label.unit_of_man"))
                .append(" (")
                .append(new StringBuilder().append(this.getMaxUsers()).append(I18n.translate("label.unit_of_current_man")))
                .append(")")
                .toString();
    }

    public final int getMaxUsers() {
        final LicenseChecker checker = new LicenseChecker();
        // The figure comes from the static LicenseChecker.countActiveUsers for this license's app
        // type.
        return LicenseChecker.countActiveUsers(this.getAppType());
    }

    public final AppType getAppType() {
        // Throws IllegalArgumentException when the uppercased name matches no AppType constant.
        return AppType.valueOf(StringUtils.upperCase(this.appName));
    }

    private String getBookInfo() {
        final StringBuilder builder = new StringBuilder();
        // Unlimited tiers show a translated unlimited label instead of bookLimit.
        if (this.licenseType.isUnlimited()) {
            builder.append(I18n.translate("label.unlimited"));
        } else {
            builder.append(this.bookLimit).append(I18n.translate("label.unit_of_book"));
        }
        return builder
                .append(" (")
                .append(new StringBuilder().append(this.getCurrentBookCount()).append(I18n.translate("label.unit_of_current_book")))
                .append(")")
                .toString();
    }

    public final int getCurrentBookCount() {
        // The current count shown is the priority of a freshly loaded application module.
        return this.getApplication().getPriority();
    }

    public final JsonObject toJson2() {
        final JsonObject json = new JsonObject();
        final AppType appType = this.getAppType();

        json.putValue("app", appType.toJson());
        json.putString("name", this.getAppLabel());
        // checkStatus runs on each call, so the JSON reflects the current time and server key.
        json.putValue("status", this.checkStatus().toJson());
        json.putValue("type", this.licenseType.toJson());
        json.putString("serverId", this.serverId);

        if (appType != AppType.BOOK_PLUS) {
            json.putString("version", this.version);
        }
        json.putString("issuedTime", AppUtils.formatDateTime(this.issuedTime));

        if (this.isTrial()) {
            json.putString("expireTime", AppUtils.formatDateTime(this.expireTime));
        }

        // Usage fields appear only for app types other than BACKUP, HOME and BOOK_PLUS. Computing
        // them loads the application and counts users.
        if (appType != AppType.BACKUP && appType != AppType.HOME && appType != AppType.BOOK_PLUS) {
            json.putString("user", this.getUserInfo());
            json.putString("book", this.getBookInfo());
        }
        return json;
    }
}
