/*
 * Holds the application's settings as enum constants, each with a value type and a default fixed
 * by its constructor, and a mutable in-memory value shared across the process. At startup, load
 * reads preference.properties from the home directory, then, on a Tomcat deployment where a user
 * exists, overrides those values with rows from the database. loadFromFile reads only the file and
 * then derives the storage directories from DB_DIR. The typed setters check the constant's value
 * type, store the value and call persist, which writes DB_DIR and BACKUP_DIR to the properties
 * file and other constants to a database row keyed by the constant name. setValue changes memory
 * only.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.monitor.Monitoring;
import com.zensario.color.ColorSystem;
import com.zensario.color.ColorType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ModelQueries;
import com.zensario.model.PageList;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The constructor argument fixes each constant's type and default: none gives STRING with null, a
 * String gives STRING, a boolean gives BOOL, an int gives INT, a JsonObject gives OBJECT, and an
 * int plus a JsonArray gives ARRAY. Computed defaults such as the date formats and LOG_DIRECTORY
 * are evaluated once, when the enum class initializes.
 */
public enum Preference {
 AI_LOG_RETENTION_PERIOD(90),
 ALLOW_ACCOUNT_SIGNUP(false),
 ALLOW_REVIEWER_TO_ACCESS_HIDDEN_CHAPTER(false),
 ALLOW_WRITER_TO_EDIT_LIBRARY(false),
 APP_CSS,
 APP_JS,
 BACKUP_API,
 BACKUP_DIR,
 BACKUP_KEEP_COUNT(3),
 BOOK_CACHE_SIZE(10),
 BUILD_NUMBER_2_0(2182),
 BUILD_NUMBER_3_0(831),
 BUILD_NUMBER_4_0(586),
 BUILD_NUMBER_5_0(543),
 BUILD_NUMBER_6_0(386),
 CHATBOT_CONTEXT_SIZE(3),
 CHATBOT_MAX_SEARCH_TOOL_CALLS(2),
 CHATBOT_MAX_TOOL_CALL_STEPS(4),
 CHATBOT_MIN_SIMILARITY(18, 0.3f),
 CHECK_UPDATE_FILE_CHECKSUM(true),
 CODE_NUMBERING(true),
 COLOR_SYSTEM(ColorSystem.TAILWINDCSS.toString()),
 COLORS(new JsonObject()),
 /**
  * The locale is read once at class initialization, so later changes to the default locale do not
  * alter this default. For example, a default of ko_KR selects "yyyy-MM-dd a hh:mm".
  */
 DATE_HOUR_MINUTE_FORMAT(isKoreanLocale() ? "yyyy-MM-dd a hh:mm" : "dd/MMM/yy h:mm a"),
 DATE_HOUR_MINUTE_SECOND_FORMAT(isKoreanLocale() ? "yyyy-MM-dd a hh:mm.ss" : "dd/MMM/yy h:mm.ss a"),
 DB_DIR,
 DB_ENCRYPTED_PASSWORD,
 DB_ENCRYPTED_URL,
 DB_ENCRYPTED_USERNAME,
 DEBUG_ENABLED(false),
 DEBUG_HTTP_REQUEST_LIST("parameter"),
 DEEP_L_OPTION(new JsonObject()),
 DEFAULT_I18N,
 DISABLE_ACCESS_OF_CRAWLER(false),
 DISABLE_DARK_THEME(false),
 DISABLE_EPUB_DOWNLOAD(false),
 DISABLE_FILE_EXPORT(false),
 DISABLE_HTML_DOWNLOAD(false),
 DISABLE_IMAGE_ACCESS_CHECK(false),
 DISABLE_IMAGE_FOR_PRINT(false),
 DISABLE_KEEP_ME_LOGGED_IN(false),
 DISABLE_LIGHT_THEME(false),
 DISABLE_LOG_FILE_ACCESS(false),
 DISABLE_PDF_DOWNLOAD(false),
 DISABLE_PUBLISHING(false),
 DISABLE_VISITOR(false),
 DISABLE_WORD_DOWNLOAD(true),
 DISABLED_ELEMENT_TYPES(new JsonObject()),
 DOC_ACCESS_MONITOR_DURATION(5),
 DOMAIN_URL,
 DOMAINS(new JsonObject()),
 DRM_IMPL,
 ENABLE_AI(true),
 ENABLE_AUTO_BACKUP(false),
 ENABLE_BOOK_CACHE(false),
 ENABLE_BOT_REQUEST_FILTER(true),
 ENABLE_CONTENT_LAZY_LOAD(false),
 ENABLE_DOC_WORKFLOW(false),
 ENABLE_EDITOR_MONITOR(true),
 ENABLE_INLINE_NORMALIZER(true),
 ENABLE_LDAP(false),
 ENABLE_LDAP_TLS_CONNECTION(false),
 ENABLE_LIVE_EXPORT(false),
 ENABLE_MAIL_SHARING(true),
 ENABLE_MOBILE_WATERMARK(false),
 ENABLE_NATURAL_SORT(false),
 ENABLE_OKLCH(true),
 ENABLE_PASSWORD_FAIL_LOCK(false),
 ENABLE_ROUTER(true),
 ENABLE_TABLE_SCROLL(true),
 ENABLE_UUID_ACCESS(false),
 ENABLE_WELCOME_PAGE_FORWARD(false),
 EPUB_DIR,
 EXPORT_FILENAME_PATTERN,
 FACEBOOK_APP_ID,
 FACEBOOK_APP_SECRET,
 FAVICON,
 FILESTORE_USAGE_THRESHOLD(95),
 FILL_ICON(false),
 FILL_LOGO_BACKGROUND(false),
 FINDER_GROUP_SIZE(100),
 FONT_DIR,
 GOOGLE_ANALYTICS_TRACKING_ID,
 GOOGLE_CLIENT_ID,
 GOOGLE_CLIENT_SECRET,
 GOOGLE_TRANSLATE_OPTION(new JsonObject()),
 HIDE_ERROR_STACKTRACE(false),
 HOME_CHATBOT,
 HOME_DEMO_BOOK,
 HOME_FAQ,
 HOME_MAIL_TEMPLATE,
 HOME_PAGE_FOOTER,
 HOME_QUOTATION_BOOK,
 HOME_QUOTATION_BOOK_LAYOUT,
 HOME_QUOTATION_BOOK_THEME,
 HOME_QUOTATION_TEMPLATE,
 HTML_DIR,
 IGNORE_CODE_HIGHLIGHT(false),
 INDENT_AFTER_HEADING(false),
 INHERIT_FONT_STYLE(false),
 IO_TEMP_DIR,
 IS_BLANK_PAGE_INCLUDED_IN_TITLE_CHAPTER(true),
 IS_HALF_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER(true),
 IS_TITLE_PAGE_INCLUDED_IN_TITLE_CHAPTER(true),
 IS_USERID_CONTAINED(false),
 JAVASCRIPT_TEST_DIR(""),
 KEEP_WEB_XML(false),
 LDAP_BASEDN,
 LDAP_CREDENTIALS,
 LDAP_HOST,
 LDAP_ID_ATTRIBUTE("uid"),
 LDAP_IGNORE_HOST_NAME(false),
 LDAP_MAIL_ATTRIBUTE("mail"),
 LDAP_NAME_ATTRIBUTE("displayName"),
 LDAP_PORT(389),
 LDAP_PRINCIPAL,
 LDAP_USER_FILTER("uid=${uid}"),
 LIMIT_SHORTCUT_KEYS(false),
 LOG_DIRECTORY(AppUtils.getHomeProperty() + "/logs"),
 LOG_LEVEL(Level.INFO.getName()),
 LOGIN_HISTORY_RETENTION_PERIOD(365),
 LOGO,
 LOGO_POSITION("ui-sidebar-buttons"),
 LOGOUT_REDIRECT_PATH,
 MAIL_EXCLUDE_LOGO(false),
 MAIL_FROM_ADDRESS,
 MAIL_PREFIX("[ManualWorks]"),
 MAX_DOC_CACHE_SIZE(0),
 MAX_WEB_CACHE_SIZE(0),
 MONITOR_DIR,
 MONITOR_DOC_ACCESS(false),
 NAVER_CLIENT_ID,
 NAVER_CLIENT_SECRET,
 OAUTH_SERVER_TOKEN_URL,
 OAUTH_SERVER_URL,
 OAUTH_SERVER_USER_PROFILE_URL,
 IP_FILTER_OPTION(new JsonObject()),
 PAPAGO_OPTION(new JsonObject()),
 PDF_DIR,
 PREVENT_IMAGE_FLOAT_IN_PDF(false),
 PREVENT_IMAGE_RESIZE(false),
 PUBLISHING_LINK_PREFIX,
 RABBITZ_SERVER_ID,
 RELEASE_FILE_DIR("/backup/vendor-release"),
 RELEASE_TEMP_DIR("/backup/vendor-release-temp"),
 RESTORE_API,
 SEED("YOUR_SEED_HERE"),
 SET_ADMIN_AS_OWNER(false),
 SET_ADMIN_AS_PROJECT_LEADER(false),
 SMTP_HOST,
 SMTP_PASSWORD,
 SMTP_PORT(465),
 SMTP_SUPPORT_SSL(false),
 SMTP_SUPPORT_TLS(false),
 SMTP_USERNAME,
 SORT_PROJECT_BY_NAME(false),
 SQL_IN_MAX_SIZE(1000),
 START_CHAPTER_IN_ODD(true),
 STATIC_DIR,
 SUGGESTION_CACHE_SIZE(20),
 SUPPORT_CACHE_CLEAR(false),
 SUPPORT_CHAPTER_MD_DOWNLOAD(true),
 SUPPORT_CHAPTER_PDF_DOWNLOAD(false),
 SUPPORT_CHINESE(false),
 SUPPORT_CJK_PDF_OPTIMIZATION(false),
 SUPPORT_COMMENT(true),
 SUPPORT_DEVELOPMENT(false),
 SUPPORT_DOCUMENT_LIST_FOR_ADMIN(false),
 SUPPORT_ELEMENT_STYLE(false),
 SUPPORT_FEEDBACK(true),
 SUPPORT_HTML_IMAGE_EXTENSION(true),
 SUPPORT_JAPANESE(false),
 SUPPORT_JMX_MENU(false),
 SUPPORT_MONITORING(false),
 SUPPORT_NOTIFICATION_WATCH(true),
 SUPPORT_OAUTH_GROUP_SYNC(false),
 SUPPORT_SHARING(true),
 SUPPORT_SYSTEM_STATISTICS(true),
 SUPPORT_TAG_PUBLISHING(false),
 SYNCHRONIZED_WITH_LDAP(false),
 SYSTEM_BOT,
 SYSTEM_TASK_REMOVE_CATEGORY,
 TABLE_LAYOUT_FIXED(true),
 TEX_DIR,
 TFA_VALIDITY_PERIOD(120),
 THEME_PREVIEW_DIR,
 TITLE,
 UI_ACCENT_COLOR(ColorType.BLUE.toString()),
 UI_COLOR(ColorType.WHITE.toString()),
 UNFOLD_TOC(false),
 UNFOLD_TOC_LEVEL("CHAPTER_TITLE"),
 UPDATE_DIR,
 UPDATE_SERVER_URL("http://updates.example/r/home_software_update"),
 UPLOAD_DIR,
 UPLOAD_FILE_EXTENSIONS(194, new JsonArray()),
 UPLOAD_FILE_MAX_SIZE(-1),
 USE_ARABIC_FOR_FRONT_MATTER(false),
 USE_IMAGE_CAPTION_AS_ALT(true),
 USE_COMPLEX_PASSWORD(false),
 USER_AGENT("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0.0.0 Safari/537.36"),
 USER_MENU(new JsonObject()),
 USER_TOKEN_RETENTION_PERIOD(30),
 VALIDATE_WHITE_SPACE(false),
 VECTOR_STORE_CACHE_SIZE(10),
 VISIT_RETENTION_PERIOD(3650),
 WEB_FONT(new JsonObject()),
 WEB_PAGE_CACHE_ENABLED(true),
 WELCOME_PAGE,
 WORD_DIR,
 WV_404_FALLBACK;

 /**
  * Shared by the static loaders and by setValue, which logs parse failures here instead of
  * throwing.
  */
 private static final Logger logger = Logger.getLogger(Preference.class.getName());

 /**
  * Unlike load, this never consults the database, so only values from preference.properties and
  * computed defaults apply.
  */
 public static void loadFromFile() {
  Properties filePreferences = readPreferenceFile();
  filePreferences.forEach((key, value) -> {
   try {
    String stringValue = (String) value;
    // Blank entries are skipped, so the file can never clear a default. It can only replace it.
    if (StringUtils.isNotBlank(stringValue)) {
     // Keys are upper-cased before lookup. An unknown key makes valueOf throw, and a key naming a
     // non-STRING constant makes setString throw IllegalStateException. Both are caught below, so
     // this path only applies STRING constants.
     Preference p = Preference.valueOf(key.toString().toUpperCase());
     // setString also persists. For DB_DIR or BACKUP_DIR that rewrites the file from a freshly
     // read Properties object, not from the map being iterated here.
     p.setString(stringValue);
    }
   } catch (Throwable t) {
    logger.log(Level.SEVERE, t.getMessage(), t);
   }
  });
  IO_TEMP_DIR.setValue(AppUtils.getTempDirectory());
  // This must run after the loop, because every derived directory is built from the DB_DIR value
  // just read.
  resetDirectories();
 }

 public static void load() {
  Properties filePreferences = readPreferenceFile();
  filePreferences.forEach((key, value) -> {
   try {
    String stringValue = (String) value;
    if (StringUtils.isNotBlank(stringValue)) {
     Preference p = Preference.valueOf(key.toString().toUpperCase());
     p.setString(stringValue);
    }
   } catch (Throwable t) {
    logger.log(Level.SEVERE, t.getMessage(), t);
   }
  });

  // The file pass has to come first. isInstalled queries the database only when DB_DIR is
  // configured, and DB_DIR comes from the file.
  if (AppUtils.isTomcatDeployment() && isInstalled()) {
   List<PreferenceInfo> prefs = loadPreferenceInfos();
   for (PreferenceInfo pi : prefs) {
    try {
     // setValue is used instead of the typed setters, so loaded values are not persisted back. A
     // row whose string form names no constant makes valueOf throw, and that row is deleted. A
     // malformed value does not cause deletion, because setValue catches its own parse errors.
     Preference key = Preference.valueOf(pi.toString());
     key.setValue(pi.get());
    } catch (Throwable t) {
     try {
      pi.delete();
     } catch (Throwable t2) {
      logger.log(Level.WARNING, t2.getMessage(), t2);
     }
     logger.log(Level.SEVERE, t.getMessage(), t);
    }
   }

   // The level is applied after the database pass, so a stored LOG_LEVEL takes precedence over the
   // file and the default.
   Preference.changeLevel(LOG_LEVEL.getString());

   if (SUPPORT_MONITORING.isTrue()) {
    Monitoring.enable();
   }
  }
 }

 /**
  * The paths are set with setValue, so they live only in memory and are rebuilt on each call. For
  * example, DB_DIR "/data/db" gives UPLOAD_DIR "/data/db/upload". DB_DIR should be set before this
  * is called.
  */
 public static void resetDirectories() {
  UPLOAD_DIR.setValue(DB_DIR.getString() + "/upload");
  FONT_DIR.setValue(DB_DIR.getString() + "/font");
  PDF_DIR.setValue(DB_DIR.getString() + "/pdf");
  EPUB_DIR.setValue(DB_DIR.getString() + "/epub");
  WORD_DIR.setValue(DB_DIR.getString() + "/word");
  HTML_DIR.setValue(DB_DIR.getString() + "/html");
  TEX_DIR.setValue(DB_DIR.getString() + "/tex");
  STATIC_DIR.setValue(DB_DIR.getString() + "/static");
  THEME_PREVIEW_DIR.setValue(DB_DIR.getString() + "/theme_preview");
  UPDATE_DIR.setValue(DB_DIR.getString() + "/update");
  MONITOR_DIR.setValue(DB_DIR.getString() + "/monitor");
  IO_TEMP_DIR.setValue(AppUtils.getTempDirectory());
 }

 /**
  * {@code preference.properties} 파일에서 FilePreference를 가져옵니다.
  **/
 private static Properties readPreferenceFile() {
  // Used both to read settings and, from persist, to fetch the current entries before rewriting
  // the file.
  FileReader reader = null;
  Properties properties = new Properties();

  try {
   File file = new File(AppUtils.getHomeProperty(), "preference.properties");
   // Creating the directory and an empty file means a first run yields an empty Properties object
   // instead of an I/O error.
   FileOps.createDirectory(file.getParentFile());
   file.createNewFile();
   reader = new FileReader(file);
   properties.load(reader);
  } catch (IOException e) {
   // I/O failures are rethrown unchecked, so load, loadFromFile and persist stop at this point.
   throw new RuntimeException(e);
  } finally {
   FileIoUtils.closeQuietly(reader);
  }

  return properties;
 }

 

 /** Reads the preferences whose type is null; on failure falls back to the OPTION preferences. */
 private static List<PreferenceInfo> loadPreferenceInfos() {
  try {
   Condition c = new Condition(ConditionClauseType.OR);
   c.addIsNull("R_TYPE");
   return ModelQueries.findAll(PreferenceInfo.class, c);
  } catch (Exception e) {
   logger.log(Level.SEVERE, e.getMessage(), e);
   List<PreferenceInfo> opt = new ArrayList<>();
   // The fallback query is not guarded. If it also fails, the exception propagates to load.
   for (PreferenceInfo i : ModelQueries.findAll(PreferenceInfo.class)) {
    if (i.getType() == PreferenceType.OPTION) {
     opt.add(i);
    }
   }
   return opt;
  }
 }

 /**
  * Only a true answer is cached for the life of the process; false is asked again, so an
  * install done in this process is seen at once.
  */
 private static Boolean installed;

 /** Returns true once at least one user exists; a true result is cached. */
 public static boolean isInstalled() {
  if (Boolean.TRUE.equals(installed)) {
   return installed;
  }

  // Without a configured DB_DIR the database is not queried at all, and the answer is false.
  if (DB_DIR.configured()) {
   try {
    // One page of size one is enough to tell whether any user row exists.
    PageList result = ModelQueries.paginate(User.class, 1, 1);
    installed = !result.isEmpty();
    return installed;
   } catch (Throwable care) {
    // A failed query is logged and falls through to the uncached false result below.
    logger.log(Level.SEVERE, care.getMessage(), care);
   }
  }
  installed = Boolean.FALSE;
  return installed;
 }

 

 /**
  * Level.parse accepts names such as "FINE" or numeric strings. Because it runs before any logger
  * is touched, an invalid value changes no level and is only logged.
  */
 public static void changeLevel(String lv) {
  try {
   Level level = Level.parse(lv);
   Logger l = Logger.getLogger("com.zensario");
   l.setLevel(level);

   l = Logger.getLogger("1catalina.org.apache.juli.AsyncFileHandler");
   l.setLevel(level);

   l = Logger.getLogger("2localhost.org.apache.juli.AsyncFileHandler");
   l.setLevel(level);

   l = Logger.getLogger("java.util.logging.ConsoleHandler");
   l.setLevel(level);
  } catch (Throwable t) {
   logger.log(Level.SEVERE, t.getMessage(), t);
  }
 }
 

 /** Stores the domain URL, prefixing "http://" when no scheme is given. */
 public static void setDomainUrl(String domainUrl) {
  if (domainUrl == null) {
   DOMAIN_URL.setString(null);
   return;
  }

  StringBuilder builder = new StringBuilder();
  if (!(domainUrl.startsWith("http://") || domainUrl.startsWith("https://"))) {
   builder.append("http://");
  }
  builder.append(domainUrl);
  // setString trims the result and persists it.
  DOMAIN_URL.setString(builder.toString());
 }

 /**
  * Returns true when either the country is Korea or the language is Korean. For example, ko_US or
  * en_KR both match.
  */
 private static boolean isKoreanLocale() {
  Locale locale = Locale.getDefault();
  boolean isKorea = locale.getCountry().equals(Locale.KOREA.getCountry());
  boolean isKorean = locale.getLanguage().equals(Locale.KOREAN.getLanguage());
  if (isKorea || isKorean) {
   return true;
  }
  return false;
 }

 /**
  * Set by every constructor and never changed. Each typed getter and setter checks it first.
  */
 private final PreferenceValueType valueType;

 /**
  * Only the field matching valueType is meaningful. The others keep their Java defaults.
  */
 private String stringValue;

 private boolean boolValue;

 private int intValue;

 private float floatValue;

 private JsonObject objectValue;

 private JsonArray arrayValue;

 /**
  * A STRING constant with a null value, which configured reports as unset.
  */
 Preference() {
  valueType = PreferenceValueType.STRING;
 }

 Preference(String value) {
  this.stringValue = value;
  valueType = PreferenceValueType.STRING;
 }

 Preference(boolean defaultBoolValue) {
  this.boolValue = defaultBoolValue;
  valueType = PreferenceValueType.BOOL;
 }

 Preference(int number) {
  this.intValue = number;
  valueType = PreferenceValueType.INT;
 }

 Preference(int precision, float f) {
  this.floatValue = 0.3f;
  valueType = PreferenceValueType.FLOAT;
 }

 Preference(JsonObject obj) {
  this.objectValue = obj;
  valueType = PreferenceValueType.OBJECT;
 }

 /**
  * Only the array is kept. UPLOAD_FILE_EXTENSIONS, for example, starts with an empty array.
  */
 Preference(int dummy, JsonArray arr) {
  this.arrayValue = arr;
  valueType = PreferenceValueType.ARRAY;
 }

 public final PreferenceValueType getValueType() {
  return valueType;
 }

 /**
  * Gives the textual form that persist stores and that setValue can parse back. A STRING constant
  * may return null. An OBJECT or ARRAY constant returns its rendered JSON.
  */
 public final String getValue() {
  if (valueType == PreferenceValueType.STRING) {
   return stringValue;
  }

  if (valueType == PreferenceValueType.INT) {
   return Integer.toString(intValue);
  }

  if (valueType == PreferenceValueType.FLOAT) {
   return Float.toString(floatValue);
  }

  if (valueType == PreferenceValueType.BOOL) {
   return Boolean.toString(boolValue);
  }

  if (valueType == PreferenceValueType.OBJECT) {
   return objectValue.render();
  }

  if (valueType == PreferenceValueType.ARRAY) {
   return arrayValue.render();
  }
  throw new IllegalArgumentException();
 }

 

 /**
  * Parses text into the typed field without persisting it. A value that fails to parse is logged
  * and leaves the previous value in place. For example, "abc" on an INT constant keeps the old
  * number. A BOOL constant never fails: any text other than "true" in any case becomes false.
  */
 public final void setValue(String value) {
  try {
   if (valueType == PreferenceValueType.STRING) {
    // A STRING constant takes the text as given, including null or blanks, unlike setString, which
    // trims and nulls blanks.
    this.stringValue = value;
    return;
   }

   if (valueType == PreferenceValueType.INT) {
    intValue = Integer.parseInt(value);
    return;
   }

   if (valueType == PreferenceValueType.FLOAT) {
    floatValue = Float.parseFloat(value);
    return;
   }

   if (valueType == PreferenceValueType.BOOL) {
    boolValue = Boolean.parseBoolean(value);
    return;
   }

   if (valueType == PreferenceValueType.OBJECT) {
    objectValue = new JsonParser(value).parseObject();
    return;
   }

   if (valueType == PreferenceValueType.ARRAY) {
    arrayValue = new JsonParser(value).parseArray();
   }
  } catch (Throwable t) {
   logger.log(Level.SEVERE, this + ": " + t.getMessage(), t);
  }
 }

 /**
  * Outside a Tomcat deployment this is a no-op, so changes stay in memory for the life of the
  * process.
  */
 public final void persist() {
  if (!AppUtils.isTomcatDeployment()) {
   return;
  }

  // DB_DIR and BACKUP_DIR are kept in preference.properties, all others in the database
  if (this == DB_DIR || this == BACKUP_DIR) {
   Properties filePreferences = readPreferenceFile();

   String value = getValue();
   // A blank value removes the key, so the file never holds an empty entry.
   if (StringUtils.isNotBlank(value)) {
    filePreferences.setProperty(name(), value);
   } else {
    filePreferences.remove(name());
   }

   FileWriter writer = null;
   try {
    File f = new File(AppUtils.getHomeProperty(), "preference.properties");
    writer = new FileWriter(f);
    // The whole file is rewritten from the entries just read plus this change, so other keys are
    // preserved.
    filePreferences.store(writer, "FilePreference information.");
   } catch (IOException e) {
    throw new RuntimeException(e);
   } finally {
    FileIoUtils.closeQuietly(writer);
   }
   return;
  }

  // The first stored row is updated, any duplicates are deleted
  List<PreferenceInfo> prefs = ModelQueries.findAll(PreferenceInfo.class, Condition.ofPairs(new String[]{"R_NAME", name()}));
  // With no row for this name, a new row is created from the current textual value.
  if (prefs.isEmpty()) {
   PreferenceInfo p = new PreferenceInfo(name(), getValue());
   p.save();
  } else {
   for (int i = 0; i < prefs.size(); i++) {
    PreferenceInfo p = prefs.get(i);
    if (i == 0) {
     p.setValue(getValue());
     p.save();
    } else {
     p.delete();
    }
   }
  }
 }

 /**
  * Returns true only for the listed constants. Every one of them is declared without a default and
  * is therefore STRING.
  */
 public final boolean removable() {
  switch (this) {
   case WELCOME_PAGE:
   case FAVICON:
   case LOGO:
   case APP_CSS:
   case APP_JS:
   case LOGOUT_REDIRECT_PATH:
   case GOOGLE_ANALYTICS_TRACKING_ID:
   case HOME_DEMO_BOOK:
   case HOME_CHATBOT:
   case HOME_FAQ:
   case HOME_QUOTATION_BOOK:
   case HOME_QUOTATION_BOOK_LAYOUT:
   case HOME_QUOTATION_BOOK_THEME:
   case HOME_QUOTATION_TEMPLATE:
   case HOME_MAIL_TEMPLATE:
   case WV_404_FALLBACK:
   case SYSTEM_BOT:
   case SYSTEM_TASK_REMOVE_CATEGORY:return true;
   default:break;
  }

  return false;
 }

 

 /**
  * Decides whether a value counts as set. STRING needs non-blank text, INT needs a non-zero
  * number, BOOL needs true, and OBJECT or ARRAY need a non-null, non-empty value. No branch tests
  * FLOAT, so FLOAT constants return false. For example, MAX_DOC_CACHE_SIZE(0) reports false, while
  * UPLOAD_FILE_MAX_SIZE(-1) reports true.
  */
 public final boolean configured() {
  if (valueType == PreferenceValueType.STRING && StringUtils.isNotBlank(this.stringValue)) {
   return true;
  }

  if (valueType == PreferenceValueType.INT && this.intValue != 0) {
   return true;
  }

  if (valueType == PreferenceValueType.BOOL && this.boolValue == true) {
   return true;
  }

  if (valueType == PreferenceValueType.OBJECT && this.objectValue != null && !this.objectValue.isEmpty()) {
   return true;
  }

  if (valueType == PreferenceValueType.ARRAY && this.arrayValue != null && !this.arrayValue.isEmpty()) {
   return true;
  }

  return false;
 }

 

 /**
  * Calling this on a constant of any other type throws, which the loaders rely on to reject file
  * entries for non-STRING constants.
  */
 public final String getString() {
  if (valueType != PreferenceValueType.STRING) {
   throw new IllegalStateException();
  }

  return this.stringValue;
 }

 /**
  * Since setString stores blanks as null, a blank setting also yields defaultValue.
  */
 public final String getString(String defaultValue) {
  String temp = getString();
  if (temp == null) {
   return defaultValue;
  } else {
   return temp;
  }
 }

 

 /**
  * Stores trimmed text, turning blank or null into null, then persists. For example, "  /data  "
  * is stored as "/data".
  */
 public final void setString(String value) {
  if (valueType != PreferenceValueType.STRING) {
   throw new IllegalStateException();
  }

  this.stringValue = StringUtils.isBlank(value) ? null : value.trim();
  persist();
 }

 

 public final boolean getBoolean() {
  if (valueType != PreferenceValueType.BOOL) {
   throw new IllegalStateException();
  }

  return boolValue;
 }

 /**
  * Like getBoolean, this throws IllegalStateException on a non-BOOL constant.
  */
 public final boolean isTrue() {
  return this.getBoolean();
 }

 public final boolean isFalse() {
  return !this.getBoolean();
 }

 /**
  * Each typed setter follows the same pattern: check the type, assign the field, persist.
  */
 public final void setBoolean(boolean newValue) {
  if (valueType != PreferenceValueType.BOOL) {
   throw new IllegalStateException();
  }

  this.boolValue = newValue;
  persist();
 }

 public final int getInt() {
  if (valueType != PreferenceValueType.INT) {
   throw new IllegalStateException();
  }

  return intValue;
 }

 

 public final void setInt(int number) {
  if (valueType != PreferenceValueType.INT) {
   throw new IllegalStateException();
  }
  this.intValue = number;
  persist();
 }

 public final float getFloat() {
  if (valueType != PreferenceValueType.FLOAT) {
   throw new IllegalStateException();
  }

  return floatValue;
 }

 

 public final void setFloat(float newValue) {
  if (valueType != PreferenceValueType.FLOAT) {
   throw new IllegalStateException();
  }
  this.floatValue = newValue;
  persist();
 }

 

 /**
  * Creates the directory as a side effect, so callers receive a path that exists. A null stored
  * path cannot be turned into a File.
  */
 public final File getDirectory() {
  if (valueType != PreferenceValueType.STRING) {
   throw new IllegalStateException();
  }

  File dir = new File(this.stringValue);
  FileOps.createDirectory(dir);
  return dir;
 }

 

 public final File getDirectory(String locator) {
  return getDirectory(locator, true);
 }

 

 /**
  * When associated is false, the path is only composed and nothing is created on disk.
  */
 public final File getDirectory(String locator, boolean associated) {
  if (valueType != PreferenceValueType.STRING) {
   throw new IllegalStateException();
  }

  File dir = new File(this.stringValue, locator);
  if (associated) {
   FileOps.createDirectory(dir);
  }

  return dir;
 }

 

 /**
  * Only the base directory is created. Neither the file nor any subdirectory in its name is
  * created.
  */
 public final File getFile(String file) {
  if (valueType != PreferenceValueType.STRING) {
   throw new IllegalStateException();
  }

  File dir = getDirectory();
  return new File(dir, file);
 }

 

 /**
  * Returns the held object itself, not a copy. Edits made through it are seen process-wide but are
  * stored only when setJsonObject is called.
  */
 public final JsonObject getJsonObject() {
  if (valueType != PreferenceValueType.OBJECT) {
   throw new IllegalStateException();
  }

  return this.objectValue;
 }

 

 public final void setJsonObject(JsonObject obj) {
  if (valueType != PreferenceValueType.OBJECT) {
   throw new IllegalStateException();
  }

  // A null argument is replaced with an empty object, so later getValue calls can render it.
  this.objectValue = (obj == null) ? new JsonObject() : obj;
  persist();
 }


 public final JsonArray getJsonArray() {
  if (valueType != PreferenceValueType.ARRAY) {
   throw new IllegalStateException();
  }

  return this.arrayValue;
 }

 public final void setJsonArray(JsonArray obj) {
  if (valueType != PreferenceValueType.ARRAY) {
   throw new IllegalStateException();
  }

  // As with objects, a null argument becomes an empty array before it is persisted.
  this.arrayValue = (obj == null) ? new JsonArray() : obj;
  persist();
 }

 

 /**
  * Returns the constant name, which matches the keys used by valueOf, persist and the log messages
  * in setValue.
  */
 @Override
 public final String toString() {
  return name();
 }

 /**
  * Names which typed field of a constant is in use and which getters and setters it accepts.
  */
 public enum PreferenceValueType {

	 STRING,
	 
	 BOOL,
	 
	 INT,
	 
	 FLOAT,
     
     OBJECT,

     ARRAY;
 }
}
