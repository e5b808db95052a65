/*
 * Rewrites the servlet path of the wrapped request into an internal download route, chosen from
 * the file's extension and the publishing record, so later dispatch sees the route rather than the
 * file name.
 */
package com.zensario.book.domain;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public final class DownloadPathRequest extends HttpServletRequestWrapper {

  private final Publishing publishing;

  public DownloadPathRequest(HttpServletRequest request, Publishing publishing) {
    super(request);
    this.publishing = publishing;
  }

  @Override
  public final String getServletPath() {
    String filePath = super.getServletPath();

    String prefix = null;
    if (filePath.endsWith(".pdf")) {
      prefix = "/r/pdf/download/";
    } else if (filePath.endsWith(".epub")) {
      prefix = "/r/epub/download/";
    } else if (filePath.endsWith(".zip")) {
      // Zip files of library publishings return early with a route keyed on the book id, skipping
      // the id choice below.
      if (publishing.getType() == PublishingType.LIBRARY) {
        return "/r/library_search/" + publishing.getBookId() + "/download/";
      }
      prefix = "/r/html/download/";
    } else if (filePath.endsWith(".docx")) {
      prefix = "/r/word/download/";
    }

    // The id choice is made here: "/x/book.pdf" with isAlwaysPresent true and book id 42 gives
    // "/r/pdf/download/42"; otherwise the publishing's own id is appended.
    String path = publishing.isAlwaysPresent() ? prefix + publishing.getBookId() : prefix + publishing.getId();
    return path;
  }
}
