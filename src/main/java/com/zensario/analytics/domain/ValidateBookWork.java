/*
 * Checks a book's content for broken or invalid elements as a background work item and reports
 * each problem on the element it concerns. doWork runs inside a request context: DocumentAnalytics
 * scans the book into per-chapter issue lists, and each list entry is then checked and reported if
 * it fails. Entries are checked against uploads, element, chapter and book ids, the configured
 * domain, email syntax, or live HTTP requests. Progress moves through fixed points up to 30, then
 * up toward 100 as entries are handled. Once the work is completed, decorateJson reads the same
 * scanner to add the collected errors to the job's JSON.
 */
package com.zensario.analytics.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.util.EmailValidator;
import com.zensario.work.Work;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ValidateBookWork extends Work {

  private static final Logger logger = Logger.getLogger(ValidateBookWork.class.getName());

  /**
   * Content-Type values that checkImageUrl accepts; a header must match one of these three strings
   * exactly, and the set is filled once by the static block.
   */
  private static final Set<String> supportedImageTypes;

  private final Book book;

  /**
   * When true, checkImageUrl and checkUrl return at once, so only local checks can report: upload
   * lookups, id lookups, the domain setting and email syntax.
   */
  private final boolean offline;

  /**
   * Set in doWork and read later by decorateJson, so decorateJson depends on doWork having created
   * it.
   */
  private DocumentAnalytics scanner;

  /**
   * Stays -1 until doWork counts the issues; it then becomes 1 plus the number of entries and is
   * the divisor in advanceProgress, and starting from 1 keeps that divisor above zero even for a
   * book with no issues.
   */
  private int totalSteps = -1;

  /**
   * Atomic because image entries call advanceProgress from parallel stream threads.
   */
  private final AtomicInteger progress = new AtomicInteger(0);

  static {
    supportedImageTypes = new HashSet<String>();
    supportedImageTypes.add("image/gif");
    supportedImageTypes.add("image/jpeg");
    supportedImageTypes.add("image/png");
  }

  public ValidateBookWork(Book book, boolean offline) {
    this.book = book;
    this.offline = offline;
  }

  @Override
  protected final void doWork() {
    RequestContext.runInContext(() -> {

      RequestContext.cacheModel(this.book);

      try {
        this.scanner = new DocumentAnalytics(this.book);
        this.setProgress(10);
        this.scanner.analyze();
        this.setProgress(20);

        // Step 1 is analyzing whole book
        totalSteps = 1;

        // Step 1, Calculate total validation behavior count
        for (ChapterIssues chapterIssues : this.scanner.getChapterIssues()) {
          // Each list counted here gets exactly one advanceProgress call per entry in the loops
          // below, so these ten lists and the handled lists must stay in step for the progress
          // figures to add up.
          totalSteps += chapterIssues.references.size();
          totalSteps += chapterIssues.inlineImages.size();
          totalSteps += chapterIssues.images.size();
          totalSteps += chapterIssues.unescapedContents.size();
          totalSteps += chapterIssues.illegalHtmlStructures.size();
          totalSteps += chapterIssues.unnecessaryWhiteSpaces.size();
          totalSteps += chapterIssues.illegalIncludes.size();
          totalSteps += chapterIssues.illegalChapters.size();
          totalSteps += chapterIssues.emptyContents.size();
          totalSteps += chapterIssues.illegalConfigs.size();
        }

        // Step 2, Image Issues
        this.setProgress(30);
        for (ChapterIssues chapterIssues : this.scanner.getChapterIssues()) {
          // Image entries are checked concurrently. An exception thrown in a worker is rethrown
          // from forEach and reaches the catch below. An image whose title is neither "file" nor
          // "url" gets no report but still advances progress.
          chapterIssues.images.parallelStream().forEach(issue -> {
            String content = issue.content;
            if (StringUtils.isBlank(content)) {
              issue.report(ErrorType.BLANK_VALUE);
            } else if ("file".equals(issue.title)) {
              // Only the first line of a "file" image's content is taken as the upload id, so
              // "abc\nname.png" is looked up as "abc".
              checkUploadedImage(content.split("\n")[0], issue);
            } else if ("url".equals(issue.title)) {
              checkImageUrl(content, issue);
            }
            advanceProgress();
          });

          chapterIssues.inlineImages.forEach((issue) -> {
            String content = issue.content;
            if (StringUtils.isBlank(content)) {
              issue.report(ErrorType.BLANK_VALUE);
            } else if (content.startsWith("/r/image/get/")) {
              // The upload id is whatever follows the prefix, so "/r/image/get/xyz" is looked up
              // as "xyz".
              checkUploadedImage(content.substring("/r/image/get/".length()), issue);
            } else {
              checkImageUrl(content, issue);
            }
            advanceProgress();
          });

          // Step 3, Reference Issues
          chapterIssues.references.forEach(issue -> {
            String target = issue.content;

            // Only null is treated as blank here; an empty or whitespace target goes on to the
            // later branches.
            if (target == null) {
              issue.report(ErrorType.BLANK_VALUE);
            } else if (target.startsWith("#")) {
              String id = target.substring(1);
              // Only ids of exactly 16 characters are looked up, so "#top" passes unchecked. A
              // 16-character id is reported only when it is found as none of a chapter element, a
              // chapter or a book.
              if (id.length() == 16 && ChapterElementHelper.findElement(id) == null && Chapter.findById(id) == null && BookUtils.findBookById(id) == null) {
                issue.report(ErrorType.UNKNOWN_REFERENCE);
              }
            } else if (target.startsWith("/r/file/download/")) {
              String fileId = target.substring("/r/file/download/".length());
              Upload upload = ModelQueries.findById(Upload.class, fileId);
              if (upload == null) {
                issue.report(ErrorType.UNAVAILABLE_FILE);
              }
            } else if (target.startsWith("/")) {
              // A site-relative path can only be checked against the configured domain; without
              // one, the entry is reported and no request is made.
              if (Preference.DOMAIN_URL.configured()) {
                String url = Preference.DOMAIN_URL.getString();
                // Dropping one trailing slash keeps the join to a single slash: a domain ending in
                // "/" plus "/a" becomes domain + "/a", not "//a".
                if (url.endsWith("/")) {
                  url = url.substring(0, url.length() - 1);
                }
                checkUrl(url + target, issue);
              } else {
                issue.report(ErrorType.DOMAIN_URL_UNCONFIGURED);
              }
            } else if (target.startsWith("mailto:")) {
              String email = target.substring("mailto:".length());
              if (!EmailValidator.isValid(email)) {
                // The report carries only the address part, without the "mailto:" prefix.
                issue.report(ErrorType.INVALID_EMAIL, JsonConverter.buildObject(json -> json.putString("content", email)));
              }
            } else {
              // Any other target is treated as an absolute URL and requested directly.
              checkUrl(target, issue);
            }

            advanceProgress();
          });

          // Step 4, Other issues
          chapterIssues.unescapedContents.forEach(issue -> {
            issue.report(ErrorType.UNESCAPED_CONTENT);
            advanceProgress();
          });

          chapterIssues.illegalHtmlStructures.forEach(issue -> {
            issue.report(ErrorType.ILLEGAL_HTML_STRUCTURE);
            advanceProgress();
          });

          chapterIssues.unnecessaryWhiteSpaces.forEach(issue -> {
            issue.report(ErrorType.UNNECESSARY_WHITE_SPACE);
            advanceProgress();
          });

          chapterIssues.illegalIncludes.forEach(issue -> {
            issue.report(ErrorType.ILLEGAL_INCLUDE);
            advanceProgress();
          });

          chapterIssues.illegalChapters.forEach(issue -> {
            issue.report(ErrorType.ILLEGAL_CHAPTER);
            advanceProgress();
          });

          chapterIssues.emptyContents.forEach(issue -> {
            issue.report(ErrorType.EMPTY_CONTENT);
            advanceProgress();
          });

          chapterIssues.illegalConfigs.forEach(issue -> {
            issue.report(ErrorType.ILLEGAL_CONFIG);
            advanceProgress();
          });
        }

        // Mark all steps as done
        this.progress.set(totalSteps);
      } catch (Exception e) {
        // Failures in analysis, in lookups, or rethrown from the parallel image workers all end
        // the work through fail.
        this.fail(e);
      }
    });
  }

  @Override
  public final JsonObject decorateJson(JsonObject json) {
    // Before completion the JSON is returned unchanged, without a "result" object.
    if (this.isCompleted()) {
      json.putObject("result", resultJson -> {
        // Created on first use, so a book without any issues yields a "result" object with no
        // "errors" key, and chapters with no issues add nothing.
        JsonArray causes = null;
        for (ChapterIssues chapterIssues : this.scanner.getChapterIssues()) {
          if (!chapterIssues.jsonIssues.isEmpty()) {
            if (causes == null) {
              causes = new JsonArray();
            }
            chapterIssues.writeIssues(causes);
          }
        }
        if (causes != null) resultJson.putValue("errors", causes);
      });
    }

    return json;
  }

  private void advanceProgress() {
    // Maps handled entries onto the range above 30: with totalSteps 11, five entries give 30 +
    // 70*5/11 ≈ 61.8. Since totalSteps counts one step more than there are entries, the last entry
    // stops at about 93.6, not 100.
    this.setProgress(30.0F + 70.0F * this.progress.incrementAndGet() / totalSteps);
  }

  /**
   * This does no network access, so it also runs when offline.
   */
  private static void checkUploadedImage(String imgId, ElementError issue) {
    Upload upload = ModelQueries.findById(Upload.class, imgId);
    if (upload == null) {
      issue.report(ErrorType.UNAVAILABLE_IMAGE);
    }
  }

  private void checkImageUrl(String imgUrl, ElementError issue) {
    if (this.offline) return;

    HttpURLConnection connection = null;
    try {
      URL url = new URL(imgUrl);
      connection = (HttpURLConnection) url.openConnection();

      connection.setConnectTimeout(5 * 1000);
      connection.setReadTimeout(5 * 1000);
      connection.setRequestProperty("User-Agent", Preference.USER_AGENT.getString());

      // getResponseCode sends the request and waits under the five-second timeouts set above.
      if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
        String contentType = connection.getHeaderField("Content-Type");
        // The comparison is exact, so a value with parameters such as "image/png; charset=x", or a
        // missing header (null), is reported as unsupported with that value.
        if (!supportedImageTypes.contains(contentType)) {
          issue.report(ErrorType.UNSUPPORTED_IMAGE, JsonConverter.buildObject(json -> json.putString("content", contentType)));
        }
      } else {
        // Any status other than 200 marks the image unavailable and reports its URL.
        issue.report(ErrorType.UNAVAILABLE_IMAGE, JsonConverter.buildObject(json -> json.putString("content", imgUrl)));
      }
    } catch (Exception e) {
      // Covers malformed URLs, non-HTTP schemes whose connection cannot be cast, and timeouts;
      // each is logged at INFO and reported the same way as a bad status.
      logger.log(Level.INFO, String.format("%s: %s", "label.unavailable_image", imgUrl), e);
      issue.report(ErrorType.UNAVAILABLE_IMAGE, JsonConverter.buildObject(json -> json.putString("content", imgUrl)));
    } finally {
      // Disconnecting in finally releases the connection on success, on a bad status and on an
      // exception.
      if (null != connection) connection.disconnect();
    }
  }

  private void checkUrl(String target, ElementError issue) {
    if (this.offline) return;

    HttpURLConnection connection = null;
    try {
      URL url = new URL(target);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(5 * 1000);
      connection.setReadTimeout(5 * 1000); // 5 * 1000 = 5 seconds
      connection.setRequestProperty("User-Agent", Preference.USER_AGENT.getString());
      int responseCode = connection.getResponseCode();

      // A 404 marks the link unknown and records the code.
      if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
        issue.report(ErrorType.UNKNOWN_REFERENCE, JsonConverter.buildObject(json -> {
          json.putString("content", target);
          json.putInt("responseCode", responseCode);
        }));
      } else if (HttpURLConnection.HTTP_OK != responseCode) {
        issue.report(ErrorType.URL_REDIRECT, JsonConverter.buildObject(json -> {
          json.putString("content", target);
          json.putInt("responseCode", responseCode);
        }));
      }
    } catch (Exception e) {
      logger.log(Level.INFO, String.format("%s: %s", "label.unknown_reference", target), e);
      // No response code is attached because none was received.
      issue.report(ErrorType.UNKNOWN_REFERENCE, JsonConverter.buildObject(json -> json.putString("content", target)));
    } finally {
      if (null != connection) connection.disconnect();
    }
  }
}
