/*
 * Moves a visual page subtree from one book to another. findBookForMove validates the requested
 * target book, and moveToBook relinks the page and every descendant, then stamps both books.
 * Non-folder pages leaving a book are also dropped from that book's page-ID list, which is kept in
 * a user preference.
 */
package com.zensario.visual.controller;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserPreference;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;
import com.zensario.visual.domain.VisualPage;

final class VisualPageMover {

  /**
   * Finds the visual book matching the given ID.
   */
  static Book findBookForMove(User user, String bookId) {
    // The checks run in this order: a missing book gives 404, a non-visual book gives
    // INVALID_PARAMETER, and a book the user cannot edit gives 401.
    Book book = BookUtils.findBookById(bookId);
    if (book == null) {
      throw ErrorType.ERROR_404.newException();
    }
    if (book.isVisual() == false) {
      throw ErrorType.INVALID_PARAMETER.newException();
    }
    if (book.canEdit(user) == false) {
      throw ErrorType.ERROR_401.newException();
    }
    return book;
  }

  /**
   * Moves a page (and all descendants) to another book.
   */
  static void moveToBook(VisualPage page, Book fromBook, Book toBook) {
    // Only the top page has its parent cleared, which makes it top-level in the target book.
    // Descendants keep their parents, since those move with them.
    relink(page, toBook.getId(), true, fromBook);
    ModelQueries.stampTimes(fromBook);
    ModelQueries.stampTimes(toBook);
  }

  /**
   * Removes the given page ID from the old book's page index.
   */
  static void removeFromPageIndex(VisualPage page, Book oldBook) {
    // The preference holds page IDs joined by ';'. Example: "a;b;c" with b removed becomes "a;c",
    // keeping the order. When no value is stored, nothing changes.
    UserPreference preference = new UserPreference("VISUAL_PAGES_" + oldBook.getId());
    if (preference.getValue() == null) {
      return;
    }
    StringBuilder newValue = new StringBuilder();
    for (String otherId : preference.getValue().split(";")) {
      if (page.getId().equals(otherId) == false) {
        if (newValue.length() > 0) {
          newValue.append(";");
        }
        newValue.append(otherId);
      }
    }
    preference.setValue(newValue.toString());
  }

  /**
   * Reassigns the page to the new book and then iterates over all subpages.
   */
  private static void relink(VisualPage page, String newBookId, boolean reassignParent, Book oldBook) {
    page.setAttribute("R_BOOK_ID", newBookId);
    if (reassignParent) {
      page.setAttribute("R_PARENT_ID", null);
    }
    page.save();
    if (page.isGroup() == false) {
      removeFromPageIndex(page, oldBook);
    }

    // Recurses depth-first over the children found by R_PARENT_ID. Each page is saved before its
    // children are visited, and the recursion is as deep as the subtree.
    ModelQueries.forEach(VisualPage.class, query -> query.addEqual("R_PARENT_ID", page.getId()), childPage -> {
      relink(childPage, newBookId, false, oldBook);
    });
  }
}
