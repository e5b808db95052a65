/*
 * Records page visits as saved Visit objects and identifies each browser by an r_uuid cookie. The
 * public record methods choose a category and subject, record nothing when a required argument is
 * null, and pass the visit to doRecord. doRecord reads or sets the cookie, fills the Visit from
 * the request headers and saves it.
 */
package com.zensario.analytics.domain;

import com.zensario.base.domain.Preference;
import com.zensario.book.domain.Book;
import com.zensario.model.Model;
import com.zensario.util.AppUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VisitRecorder {

  private static final Logger LOG = Logger.getLogger(VisitRecorder.class.getName());

  private static Book homeBook = new Book();

  static {
    homeBook.setId("home");
    homeBook.setTitle("Home");
  }

  public final void recordBook(Book book, Model targetModel, HttpServletRequest request, HttpServletResponse response) {
    // With both a book and a target model, the visit is stored with the book id as category and
    // the target model id as subject.
    if (book == null || targetModel == null) {
      // do nothing
    }
    else {
      recordModel(book, targetModel.getId(), request, response);
    }
  }

  public final void recordQuery(Model parent, String queryString, HttpServletRequest request, HttpServletResponse response) {
    if (parent != null && queryString != null) {
      // Query visits use the literal '#q()' as subject and keep the search text in the query
      // field.
      doRecord(parent.getId(), "#q()", queryString, request, response);
    }
  }

  public final void recordModel(Model parent, String subject, HttpServletRequest request, HttpServletResponse response) {
    if (parent != null && subject != null) {
      recordVisit(parent.getId(), subject, request, response);
    }
  }

  public final void recordHome(String query, HttpServletRequest request, HttpServletResponse response) {
    if (query == null) {
      // do nothing
    }
    else {
      // Home page visits use the category '#home' with the query as subject.
      recordVisit("#home", query, request, response);
    }
  }

  public final void recordVisit(String category, String subject, HttpServletRequest request, HttpServletResponse response) {
    doRecord(category, subject, null, request, response);
  }

  private static void doRecord(String category, String subject, String queryString, HttpServletRequest request, HttpServletResponse response) {
    // Nothing is recorded when visitor tracking is disabled by preference.
    if (Preference.DISABLE_VISITOR.isTrue() || category == null || subject == null) {
      return;
    }

    try {
      String uuidValue = null;

      //check visiter has cookie which contains uuid
      final String UUID = "r_uuid";
      Cookie[] cookies = request.getCookies();
      if (cookies != null) {
        for (Cookie c : cookies) {
          if (UUID.equals(c.getName())) {
            uuidValue = c.getValue();
            break;
          }
        }
      }

      // A browser without the cookie gets a new random hex id. The cookie is kept for one year
      // (60*60*24*365 = 31,536,000 seconds) on path '/', so every page sees the same id.
      if (uuidValue == null) {
        // if cookie not found, create it.
        uuidValue = AppUtils.generateRandomHex();

        Cookie cookie = new Cookie(UUID, uuidValue);
        cookie.setPath("/");
        cookie.setMaxAge(60 * 60 * 24 * 365);
        response.addCookie(cookie);
      }

      Visit visit = new Visit();
      visit.setCategory(category);
      visit.setSubject(subject);
      visit.setUuid(uuidValue);
      visit.setUserAgent(request.getHeader("User-Agent"));
      visit.setReferrer(request.getHeader("Referer"));
      visit.setQuery(queryString);
      visit.applyUserFlags();
      visit.save();

    }
    catch (Throwable t) {
      // Any Throwable is logged at WARNING and swallowed, so a failed recording does not reach the
      // page request.
      LOG.log(Level.WARNING, "visit_log_failed", t);
    }
  }
}
