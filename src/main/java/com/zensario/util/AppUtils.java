package com.zensario.util;

import com.zensario.AppVersion;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.base.tool.security.Hasher;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.book.domain.PublishingType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Application-wide helpers: the home folder and the environment, installed apps, preference
 * switches, URLs, ids, time formats and small string checks. The helper objects carry the naming
 * rules of tables and columns ({@link #columnNamer}), file and resource I/O ({@link #textHelper}),
 * DOM reading ({@link #pageHelper}), reflection on model fields ({@link #fieldAccessor}) and font
 * style names ({@link #fontStyles}).
 */
public final class AppUtils {

    /** Table and column naming (R_ prefix, upper snake case). */
    public static final ColumnNamer columnNamer = new ColumnNamer();
    /** File and class-path resource I/O. */
    public static final FileIoUtils textHelper = new FileIoUtils();
    /** DOM parsing and reading. */
    public static final XmlUtils pageHelper = new XmlUtils();
    /** Reflective access to the fields of models and beans. */
    public static final FieldAccessor fieldAccessor = new FieldAccessor();
    /** Font style names. */
    public static final FontStyles fontStyles = new FontStyles();

    /** The database type used when not deployed in Tomcat (the embedded default). */
    public static final DatabaseType databaseType = DatabaseType.DERBY;

    /** System property naming the home folder. */
    private static final String HOME_PROPERTY = "3rabbitz.home";

    /**
     * One shared SecureRandom feeds every generated id.
     */
    private static final SecureRandom random = new SecureRandom();

    private AppUtils() {
    }

    // ===================================================================
    // Home, environment and directories
    // ===================================================================

    /**
     * The home folder: the system property "3rabbitz.home", or {@code ${user.home}/3rabbitz} when
     * it is not set. It holds web/resource, bin, logs, preference.properties and the licence files.
     * Never null, and it does not read Preference (Preference's own initialisation calls it).
     */
    public static String getHomeProperty() {
        // A blank value counts as unset, so an empty property also falls back to the user's home.
        String home = System.getProperty(HOME_PROPERTY);
        if (StringUtils.isBlank(home)) {
            home = new File(System.getProperty("user.home"), "3rabbitz").getPath();
        }
        return home;
    }

    /** The default data directory (DB_DIR) offered at install: {@code <home>/data}. */
    public static String getDataDirectory() {
        return new File(getHomeProperty(), "data").getPath();
    }

    /** The default backup directory (BACKUP_DIR) offered at install: {@code <home>/backup}. */
    public static String getBackupDirectory() {
        return new File(getHomeProperty(), "backup").getPath();
    }

    /** The directory for temporary files (java.io.tmpdir; Tomcat's temp folder under Tomcat). */
    public static String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    /** The canonical form of a path, with "/" as separator; the absolute path if it cannot be resolved. */
    public static String getCanonicalPath2(String path) {
        // null gives null; a relative path is resolved against the working directory.
        if (path == null) {
            return null;
        }
        File file = new File(path);
        String result;
        try {
            result = file.getCanonicalPath();
        } catch (IOException e) {
            result = file.getAbsolutePath();
        }
        // Backslashes become "/", so Windows paths compare like Unix ones.
        return result.replace('\\', '/');
    }

    /** The application always runs as a web application in a servlet container. */
    public static boolean isTomcatDeployment() {
        return true;
    }

    public static boolean isInstalled() {
        return Preference.isInstalled();
    }

    /** A production build serves the bundled scripts and styles; "3rabbitz.development=true" serves the source files. */
    public static boolean isProduction() {
        // Boolean.getBoolean reads a system property and is true only for "true" in any case;
        // unset means production.
        return !Boolean.getBoolean("3rabbitz.development");
    }

    /** Service (hosted) mode is the mode in which the home app runs. */
    public static boolean isServiceMode() {
        return hasHomeApp();
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    public static boolean isUnixLike() {
        return File.separatorChar == '/';
    }

    /** A database migration is pending when the system property "3rabbitz.database_migration" is "true". */
    public static boolean isMigrationPending() {
        return Boolean.getBoolean("3rabbitz.database_migration");
    }

    /** Whether the installed book version is 7 or later. */
    public static boolean isVersion70Installed() {
        // Only the part before the first dot is parsed, e.g. "7.2.1" gives 7. An empty or
        // non-numeric major gives false without parsing.
        String major = StringUtils.substringBefore(AppVersion.bookVersion, ".");
        return StringUtils.isNumeric(major) && Integer.parseInt(major) >= 7;
    }

    /** Connections get the request's transaction isolation level. */
    public static boolean supportsTransactionIsolation() {
        return true;
    }

    /** The name of the network interface preferred for the server id ("3rabbitz.network_interface"), or null. */
    public static String getNetworkInterface() {
        // A blank value counts as unset and gives null.
        return StringUtils.trimToNull(System.getProperty("3rabbitz.network_interface"));
    }

    public static String lineSeparator() {
        return System.lineSeparator();
    }

    // ===================================================================
    // Installed apps
    // ===================================================================

    public static boolean hasBookApp() {
        return AppRegistry.hasApp("book");
    }

    public static boolean hasHomeApp() {
        return AppRegistry.hasApp("home");
    }

    public static boolean hasBackupApp() {
        return AppRegistry.hasApp("backup");
    }

    // ===================================================================
    // Preference switches
    // ===================================================================

    /** Anonymous callers may read revisions only when "3rabbitz.revision_access" is "true". */
    public static boolean isRevisionAccessEnabled() {
        // This reads a system property, not a Preference; anything but "true" in any case leaves
        // it off.
        return Boolean.getBoolean("3rabbitz.revision_access");
    }

    /** User data changes need a re-entered password when "3rabbitz.protect_user_data" is "true". */
    public static boolean isUserDataProtected() {
        return Boolean.getBoolean("3rabbitz.protect_user_data");
    }

    /** Password resets are disabled when "3rabbitz.disable_password_reset" is "true". */
    public static boolean isPasswordResetDisabled() {
        return Boolean.getBoolean("3rabbitz.disable_password_reset");
    }

    public static boolean isSmtpConfigured() {
        return Preference.SMTP_HOST.configured();
    }

    public static boolean isGoogleLoginEnabled() {
        // Both the id and the secret must be configured; either one alone leaves the login off.
        return Preference.GOOGLE_CLIENT_ID.configured() && Preference.GOOGLE_CLIENT_SECRET.configured();
    }

    public static boolean isFacebookLoginEnabled() {
        return Preference.FACEBOOK_APP_ID.configured() && Preference.FACEBOOK_APP_SECRET.configured();
    }

    public static boolean isNaverLoginEnabled() {
        return Preference.NAVER_CLIENT_ID.configured() && Preference.NAVER_CLIENT_SECRET.configured();
    }

    public static boolean hasAnySocialLogin() {
        return isGoogleLoginEnabled() || isFacebookLoginEnabled() || isNaverLoginEnabled();
    }

    /** The configured site title, or the product title. */
    public static String getAppTitle() {
        return Preference.TITLE.configured() ? Preference.TITLE.getString() : AppVersion.getTitle();
    }

    // ===================================================================
    // Languages
    // ===================================================================

    /** The locale of the current user or request, else the default locale. */
    public static Locale getPreferredLocale() {
        return LocaleResolver.currentLocale();
    }

    /** The supported languages, code to name: ko and en, plus ja and zh when enabled. */
    public static Map<String, String> getLanguageNames() {
        // LinkedHashMap keeps the order ko, en, ja, zh.
        Map<String, String> names = new LinkedHashMap<>();
        names.put("ko", localeDisplayName("ko"));
        names.put("en", localeDisplayName("en"));
        if (Preference.SUPPORT_JAPANESE.isTrue()) {
            names.put("ja", localeDisplayName("ja"));
        }
        if (Preference.SUPPORT_CHINESE.isTrue()) {
            names.put("zh", localeDisplayName("zh"));
        }
        return names;
    }

    public static boolean isSupportedLanguage(String language) {
        // The map is rebuilt on each call, so enabling a language applies at once.
        return language != null && getLanguageNames().containsKey(language);
    }

    /** The name of a language in that language, e.g. "ko" gives "한국어" and "en" gives "English". */
    public static String localeDisplayName(String language) {
        if (StringUtils.isBlank(language)) {
            return "";
        }
        // Underscores become hyphens so codes like "zh_CN" parse as language tags. The name is
        // given in the language itself and capitalised, since some display names start in lower
        // case.
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        return StringUtils.capitalize(locale.getDisplayLanguage(locale));
    }

    /** The name of the locale's language in that language; "" for null. */
    public static String getLocaleDisplayName(Locale locale) {
        return locale == null ? "" : localeDisplayName(locale.getLanguage());
    }

    // ===================================================================
    // URLs
    // ===================================================================

    /** The configured domain URL ending with "/", or "/" when none is configured. */
    public static String getDomainUrlWithSlash() {
        String domain = Preference.DOMAIN_URL.getString();
        if (StringUtils.isBlank(domain)) {
            return "/";
        }
        return domain.endsWith("/") ? domain : domain + "/";
    }

    /** A path made absolute with the domain URL, e.g. "/r/viewer/book/1" gives "http://host/r/viewer/book/1". */
    public static String toAbsoluteUrl(String relativeUrl) {
        if (relativeUrl == null) {
            return getDomainUrlWithSlash();
        }
        // Absolute URLs come back unchanged. Only http and https count, and the match is case
        // sensitive.
        if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
            return relativeUrl;
        }
        // The leading slash is removed once, so the join has a single slash.
        return getDomainUrlWithSlash() + StringUtils.removeStart(relativeUrl, "/");
    }

    /** The configured publishing link prefix, or "" when none is configured. */
    public static String getPublishingPrefix() {
        return Preference.PUBLISHING_LINK_PREFIX.configured() ? Preference.PUBLISHING_LINK_PREFIX.getString() : "";
    }

    /** The base URL of publishing links: domain URL plus the publishing prefix. */
    public static String getPublishingUrl() {
        return getDomainUrlWithSlash() + getPublishingPrefix();
    }

    /** The base URL of links of the given publishing type; web pages take no prefix (see Publishing.setLink). */
    public static String getPublishingUrlFor(PublishingType type) {
        return type == PublishingType.WEB_PAGE ? getDomainUrlWithSlash() : getPublishingUrl();
    }

    /**
     * Whether the request came in on a host other than the published viewer domains
     * (Preference.DOMAINS, language to URL).
     */
    public static boolean isNotPublishedViewerDomain(HttpServletRequest request) {
        JsonObject domains = Preference.DOMAINS.getJsonObject();
        // Without a domain map or a request, the host counts as not published.
        if (domains == null || request == null) {
            return true;
        }
        String host = request.getServerName();
        for (String key : domains.getKeys()) {
            String domain = domains.getString(key);
            if (StringUtils.isBlank(domain)) {
                continue;
            }
            String domainHost = domain.replaceFirst("^[a-zA-Z]+://", "");
            domainHost = StringUtils.substringBefore(StringUtils.substringBefore(domainHost, "/"), ":");
            if (domainHost.equalsIgnoreCase(host)) {
                return false;
            }
        }
        return true;
    }

    // ===================================================================
    // Ids and time
    // ===================================================================

    /** A random 16-character hex id (id columns are VARCHAR(16)). */
    public static String generateRandomHex() {
        // 8 random bytes give 16 hex characters, the width of the id columns.
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return bytesToHex(bytes);
    }

    /** A random 64-character hex API key. */
    public static String generateApiKey() {
        return Hasher.generateToken();
    }

    /** Lower-case hex of the bytes. */
    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static Timestamp currentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** Midnight at the start of today (server time zone). */
    public static Timestamp getTodayStart() {
        return Timestamp.valueOf(LocalDate.now().atStartOfDay());
    }

    /** Midnight at the start of tomorrow (server time zone). */
    public static Timestamp getTomorrowStart() {
        return Timestamp.valueOf(LocalDate.now().plusDays(1).atStartOfDay());
    }

    /** The user id of the current request's user, or null. */
    public static String getCurrentUserId() {
        User user = RequestContext.getUser();
        return user == null ? null : user.getUserid();
    }

    /** A date format with the given pattern in the current user's time zone. */
    public static SimpleDateFormat createDateFormat(String pattern) {
        // Month and day names follow the current locale; the zone is the current user's.
        SimpleDateFormat format = new SimpleDateFormat(pattern, getPreferredLocale());
        format.setTimeZone(currentTimeZone());
        return format;
    }

    /** The date, hour and minute format (Preference.DATE_HOUR_MINUTE_FORMAT). */
    public static SimpleDateFormat getDateHourMinuteFormat() {
        // No time zone is set here, so the JVM default applies unless the caller sets one.
        return new SimpleDateFormat(Preference.DATE_HOUR_MINUTE_FORMAT.getString());
    }

    /** The date, hour, minute and second format (Preference.DATE_HOUR_MINUTE_SECOND_FORMAT). */
    public static SimpleDateFormat getDateHourMinuteSecondFormat() {
        return new SimpleDateFormat(Preference.DATE_HOUR_MINUTE_SECOND_FORMAT.getString());
    }

    /** Epoch milliseconds as date, hour and minute in the current user's time zone. */
    public static String formatDateTime(long time) {
        SimpleDateFormat format = getDateHourMinuteFormat();
        format.setTimeZone(currentTimeZone());
        return format.format(new Date(time));
    }

    /** The time as date, hour and minute in the given user's time zone. */
    public static String formatTimestampForUser(Date time, User user) {
        SimpleDateFormat format = getDateHourMinuteFormat();
        // A null user, or a user without a zone, gets the server default.
        TimeZone zone = user == null ? null : user.getTimeZone();
        format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        return format.format(time);
    }

    /** A time zone as "(UTC+09:00) Asia/Seoul". */
    public static String formatTimeZone(TimeZone zone) {
        if (zone == null) {
            return "";
        }
        // Uses the raw offset only, so daylight saving is not shown. For example, 32400000 ms
        // gives 540 minutes, "+09:00", and -12600000 gives "-03:30".
        int offsetMinutes = zone.getRawOffset() / 60000;
        int abs = Math.abs(offsetMinutes);
        return String.format("(UTC%s%02d:%02d) %s", offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60, zone.getID());
    }

    private static TimeZone currentTimeZone() {
        User user = RequestContext.getUser();
        TimeZone zone = user == null ? null : user.getTimeZone();
        return zone == null ? TimeZone.getDefault() : zone;
    }

    /** A byte count for people, e.g. 1536 gives "1.5 KB". */
    public static String formatFileSize(long size) {
        // Below 1024 the count is shown whole, e.g. 512 gives "512 B".
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = size;
        // Starts at -1 so the first division selects KB. The loop stops at EB, the largest unit a
        // long reaches; 1048576 gives "1.0 MB".
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ENGLISH keeps the decimal separator a dot on every server.
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }

    // ===================================================================
    // Errors and traces
    // ===================================================================

    public static String stackTraceToString(Throwable t) {
        return ExceptionUtils.getStackTrace(t);
    }

    /** The stack of the calling thread, one frame a line, without this method's own frames. */
    public static String getCallerStackTrace() {
        StringBuilder trace = new StringBuilder();
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        // frames[0] is Thread.getStackTrace, frames[1] this method
        for (int i = 2; i < frames.length; i++) {
            trace.append("\tat ").append(frames[i]).append(System.lineSeparator());
        }
        return trace.toString();
    }

    /** Whether the throwable or any of its causes is an instance of the given type. */
    public static boolean hasCauseOfType(Throwable t, Class<? extends Throwable> type) {
        // Walks the cause chain and also matches subclasses of the type.
        return ExceptionUtils.indexOfType(t, type) != -1;
    }

    // ===================================================================
    // Names and strings
    // ===================================================================

    /**
     * The name of a copy, "Copy of name", cut so it is at most max characters long. Callers tell a
     * cut name by the copy no longer ending with the original name.
     */
    public static String makeCopyName(String name, int max) {
        // A null name gives "Copy of ". For example, max 10 cuts "Copy of report" to "Copy of re".
        String copy = "Copy of " + StringUtils.defaultString(name);
        return copy.length() > max ? copy.substring(0, max) : copy;
    }

    /** A user id: ASCII letters, digits and "_", "-", ".", "@", starting with a letter or digit. */
    public static boolean isValidName(String name) {
        // matches needs the whole string to fit, and the first character is required, so an empty
        // name fails.
        return name != null && name.matches("[A-Za-z0-9][A-Za-z0-9_.@-]*");
    }

    /** An identifier (group id, key): ASCII letters, digits, "_" and "-". */
    public static boolean isValidIdentifier(String identifier) {
        // The + rejects the empty string.
        return identifier != null && identifier.matches("[A-Za-z0-9_-]+");
    }

    public static boolean isAsciiAlphanumeric(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
    }

    public static boolean isAsciiLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    /** Whether the text is non-empty and made of letters and digits only (any script). */
    public static boolean isAlphanumeric(String text) {
        // False for null and for the empty string.
        return StringUtils.isAlphanumeric(text);
    }

    /** The text without HTML tags; entities are left as they are. */
    public static String stripHtmlTags(String html) {
        // Removes everything from "<" to the next ">"; a "<" with no closing ">" stays.
        return html == null ? "" : html.replaceAll("<[^>]*>", "");
    }

    /** A relative path with "..", "." and empty segments removed, so it stays inside its root. */
    public static String sanitizePath(String path) {
        if (path == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Backslashes count as separators. ".." is dropped, not resolved: "a/../b/./c" gives
        // "a/b/c".
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                continue;
            }
            if (result.length() > 0) {
                result.append('/');
            }
            result.append(segment);
        }
        return result.toString();
    }

    /** The last segment of a path, without the characters file systems refuse. */
    public static String getFileName(String name) {
        if (name == null) {
            return null;
        }
        // Backslashes become "/" first, so getName finds the last segment of a Windows path on any
        // server.
        return FileIoUtils.sanitizeFileName(FilenameUtils.getName(name.replace('\\', '/')));
    }

    /**
     * A resource name (chapter alias) for a URL under a site URL: the path relative to the site
     * without its extension, with every character other than ASCII letters, digits, "_" and "-"
     * replaced by "_", e.g. "https://site/docs/a b.md" under "https://site/" gives "docs_a_b".
     */
    public static String toResourceName(String url, String siteUrl) {
        String path = url;
        // The site prefix is removed only when the URL starts with it exactly.
        if (siteUrl != null && path.startsWith(siteUrl)) {
            path = path.substring(siteUrl.length());
        }
        // Query and fragment are dropped before the extension is looked for.
        path = StringUtils.substringBefore(StringUtils.substringBefore(path, "?"), "#");
        path = StringUtils.strip(path, "/");
        String extension = FilenameUtils.getExtension(path);
        // The extension is cut together with its dot; a path without one is left whole.
        if (!extension.isEmpty() && !extension.contains("/")) {
            path = path.substring(0, path.length() - extension.length() - 1);
        }
        return path.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** Whether a Content-Type is plain text or markdown. */
    public static boolean isPlainTextMime(String contentType) {
        if (contentType == null) {
            return false;
        }
        // Parameters after ";" are dropped and the type is compared in lower case, so "Text/Plain;
        // charset=UTF-8" counts.
        String mime = StringUtils.substringBefore(contentType, ";").trim().toLowerCase();
        return mime.equals("text/plain") || mime.equals("text/markdown") || mime.equals("text/x-markdown");
    }

    /** The list cut into consecutive parts of at most size elements. */
    public static <T> List<List<T>> partitionList(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        // size must be above zero. For example, 5 elements with size 2 give parts of 2, 2 and 1.
        for (int i = 0; i < list.size(); i += size) {
            // Each part is copied, so later changes to the list do not reach the parts.
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }

    // ===================================================================
    // Bit flags
    // ===================================================================

    public static boolean hasAllFlags(long value, long flags) {
        // True only when every bit of flags is set; flags of 0 always give true.
        return (value & flags) == flags;
    }

    public static long bitwiseOr(long value, long flags) {
        return value | flags;
    }

    /** The OR of the flag values in the array (numbers or numeric strings, e.g. role bits). */
    public static long parseFlags(JsonArray array) {
        // A one-element array, so the lambda can update the total.
        long[] flags = {0L};
        if (array != null) {
            array.forEachString(value -> {
                // Blank entries are skipped; an entry that is not a number throws
                // NumberFormatException.
                if (StringUtils.isNotBlank(value)) {
                    flags[0] |= Long.parseLong(value.trim());
                }
            });
        }
        return flags[0];
    }
}
