/*
 * Holds one visit record: category, subject, visitor uuid, user agent, referrer, search query and
 * a bit mask of visitor flags. The setters cap lengths and ignore null, and setUserAgent and
 * applyUserFlags add bits to the mask. The getters turn nulls into empty strings and strip or swap
 * double quotes. getLogFile maps a date to a daily JSON file under the database directory.
 */
package com.zensario.analytics.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.crawler.CrawlerDetector;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;
import com.zensario.util.MfDate;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Visit extends Model {

  /**
   * Quoted so that the regex matches one literal backslash character.
   */
  private static final String BACKSPACE_PATTERN = Pattern.quote("\\");

  public static final String QUERY_SUBJECT = "#q()";

  /**
   * The flags are distinct bits (1, 2, 4), so they can be combined in one type value.
   */
  public static final long BOT = 1L;

  public static final long LOGGED_IN = 2L;

  public static final long WRITER = 4L;

  public static File getLogFile(MfDate date) {
    // The month is zero-padded, so month 3 yields the folder "/visit/<year>/03".
    File logDir = Preference.DB_DIR.getDirectory(String.format("/visit/%d/%02d", date.getYear(), date.getMonthValue()));
    return new File(logDir, String.format("%s.json", date.toCompactString()));
  }

  private String category;

  private String subject;

  private String uuid;

  private String userAgent;

  private String referrer;

  private String query;

  private long type;

  public String getCategory() {
    return this.category;
  }

  public final void setCategory(String category) {
    this.category = category;
  }

  public String getSubject() {
    // A set query takes precedence: query "cat" gives "#q(cat)", built from QUERY_SUBJECT without
    // its closing ")". Otherwise each backslash in the subject is doubled, because the replacement
    // text stands for two literal backslashes, so a\b becomes a\\b.
    return this.query != null ? QUERY_SUBJECT.substring(0, QUERY_SUBJECT.length() - 1) + this.query + ")" : (subject == null ? null : this.subject.replaceAll(BACKSPACE_PATTERN, "\\\\\\\\"));
  }

  public final void setSubject(String subject) {
    this.subject = subject;
  }

  public String getUuid() {
    return this.uuid == null ? "" : this.uuid;
  }

  public final void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getUserAgent() {
    return this.userAgent == null ? "" : this.userAgent.replace("\"", "");
  }

  public final void setUserAgent(String userAgent) {
    if (userAgent != null) {
      // The crawler check runs on the full string, before it is cut to 200 characters.
      if (CrawlerDetector.isCrawler(userAgent)) {
        this.type = AppUtils.bitwiseOr(this.type, BOT);
      }

      if (userAgent.length() > 200) {
        userAgent = userAgent.substring(0, 200);
      }

      this.userAgent = userAgent;
    }
  }

  public String getReferrer() {
    return this.referrer == null ? "" : this.referrer.replace("\"", "'");
  }

  public final void setReferrer(String referrer) {
    if (referrer != null) {
      if (referrer.length() > 1000) {
        referrer = referrer.substring(0, 1000);
      }

      this.referrer = referrer;
    }
  }

  public String getQuery() {
    return this.query;
  }

  public final void setQuery(String query) {
    if (query != null) {
      // The query is trimmed before and after the 100-character cut, so a space that ends up last
      // after the cut is also removed.
      query = StringUtils.trim(query);

      if (query.length() > 100) {
        query = query.substring(0, 100);
      }

      this.query = StringUtils.trim(query);
    }
  }

  public long getType() {
    return this.type;
  }

  /**
   * Replaces the whole mask, including a BOT bit set earlier by setUserAgent.
   */
  public final void setType(long type) {
    this.type = type;
  }

  /**
   * Adds LOGGED_IN for any current user, and WRITER as well for writers. With no user, the mask is
   * left as it is.
   */
  public final void applyUserFlags() {
    User user = RequestContext.getUser();
    if (user != null) {
      this.type = AppUtils.bitwiseOr(this.type, LOGGED_IN);
      if (user.isWriter()) {
        this.type = AppUtils.bitwiseOr(this.type, WRITER);
      }
    }
  }

  public boolean isBot() {
    // This is computed again from the stored, possibly truncated agent; it does not read the BOT
    // bit.
    return CrawlerDetector.isCrawler(this.userAgent);
  }

  public boolean isLoggedIn() {
    return AppUtils.hasAllFlags(this.type, LOGGED_IN);
  }

  public boolean isWriter() {
    return AppUtils.hasAllFlags(this.type, WRITER);
  }
}
