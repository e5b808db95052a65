/*
 * Persistent record linking a locale to a TeX hyphenation pattern file in the TEX_DIR preference
 * directory, plus newline-separated exception words. registerBuiltInPatterns seeds records for the
 * bundled locales and copies the resource file into that directory. HyphenatorRegistry reads these
 * records through findByLocale and getFile to build a Hyphenator, and the load and save handlers
 * evict its cached entry.
 */
package com.zensario.pdf.hyphenation;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Users;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.OnLoad;
import com.zensario.model.annotation.OnSave;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@OnLoad(handler = HyphenationPatternBeforePersist.class)
@OnSave(handler = HyphenationPatternBeforeDelete.class)
public class HyphenationPattern
    extends Model {

  private static final long serialVersionUID = 6303265562187822459L;
  private static final Logger LOGGER = Logger.getLogger(HyphenationPattern.class.getName());

  /**
   * Locale.ENGLISH gives "en" and Locale.UK gives "en_GB"; both use the same file, so the second
   * install finds it already copied and only saves a record.
   */
  private static final BuiltInPattern[] BUILT_IN_PATTERNS =
      new BuiltInPattern[] {
        new BuiltInPattern(Locale.ENGLISH, "ukhyphen.tex", "ukhyphen.tex"),
        new BuiltInPattern(Locale.UK, "ukhyphen.tex", "ukhyphen.tex")
      };

  /* The locale pattern is for, ex: "en_EN" */
  private Locale locale;

  /* Path to TEX file */
  private String path;

  /* Line separated list of exceptions */
  private String exceptions;

  /**
   * Matches the R_LOCALE column exactly against the string, for example "en_GB"; returns the first
   * match, or null if none.
   */
  public static HyphenationPattern findByLocale(String localeStr) {
    Condition c = new Condition();
    c.addEqual("R_LOCALE", localeStr);
    List<HyphenationPattern> list = ModelQueries.findAll(HyphenationPattern.class, c);
    if (list.isEmpty()) return null;
    return list.get(0);
  }

  public static void registerBuiltInPatterns() {
    for (BuiltInPattern b : BUILT_IN_PATTERNS) {
      Locale l = b.locale;
      // Seeding happens only for locales with no record, so an existing record, with its path and
      // exceptions, is left unchanged.
      if (HyphenationPattern.findByLocale(l.toString()) == null) {
        // The copy runs before save; if it throws, no record is written for that locale.
        installBuiltIn(b);
        HyphenationPattern pattern = new HyphenationPattern();
        pattern.locale = b.locale;
        pattern.path = b.fileName;
        pattern.save();
      }
    }
  }

  private static void installBuiltIn(BuiltInPattern b) {
    File userPrefFile = Preference.TEX_DIR.getFile(b.fileName);
    // An existing file, possibly edited, is kept and never overwritten by the bundled resource.
    if (userPrefFile.exists()) return;

    try {
      try (InputStream in = FileOps.getResourceStream(Hyphenator.class, b.resourceName)) {
        Files.copy(in, userPrefFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (Exception e) {
      LOGGER.log(Level.WARNING, "Unable to register built-in hyphenation pattern " + b.fileName, e);
      throw new RuntimeException(e);
    }
  }

  public Locale getLocale() {
    return locale;
  }

  public final void setLocale(Locale locale) {
    this.locale = locale;
  }

  public final void setPath(String path) {
    this.path = path;
  }

  public String getExceptions() {
    return exceptions;
  }

  public final void setExceptions(String exceptions) {
    this.exceptions = exceptions;
  }

  public File getFile() {
    // The path is resolved against the TEX_DIR directory, so it is stored relative to it.
    return (new File(Preference.TEX_DIR.getDirectory(), path));
  }

  public List<String> getExceptionList() {
    // Blank text gives an immutable empty list; otherwise each newline-separated line becomes an
    // entry of a new mutable list.
    if (StringUtils.isBlank(exceptions)) return Collections.emptyList();
    else return new ArrayList<>(Arrays.asList(exceptions.split("\\n")));
  }

  @Override
  public JsonObject toJson(JsonMode mode) {
    JsonObject o = new JsonObject();
    o.putString("id", getId());
    o.putLocale("locale", locale);
    o.putString("localeLabel", AppUtils.localeDisplayName(locale.toString()));
    o.putString("path", path);
    o.putString("exceptions", exceptions);
    o.putString("creator", Users.getDisplayName(getCreator()));
    o.putLong("createTime", getCreateTimeInMillis());
    return o;
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getId(), path);
  }
}
