package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.model.AccessControlHelper;
import com.zensario.util.AppUtils;

/**
 * Provides access-control checks for {@link ChapterElement} instances based on the chapter
 * that contains them.
 */
public abstract class SimpleElement {

  /**
   * Returns whether the given element is accessible to the current request. Delegates to
   * the parent chapter's accessibility check.
   */
  protected final boolean isElementAccessible(ChapterElement a_element) {
    // A null element is never accessible; otherwise the result follows only its chapter, so every
    // element of one chapter shares the same access.
    if(a_element != null && isChapterAccessible(a_element.getChapter())) {
      return true;
    }
    return false;
  }

  /**
   * Returns whether the given chapter is accessible to the current user based on their role.
   * Book owners, collaborators and reviewers always have access. Other logged-in users need
   * publishing records of the book. Non-logged-in users may see chapters with publishing
   * records; without them the revision access setting decides.
   */
  protected static boolean isChapterAccessible(Chapter a_chapter) {
    if(a_chapter == null) {
      return false;
    }

    Book l_book = a_chapter.getBook();
    User l_user = RequestContext.getUser();
    // Anonymous users with publishings fall through to true; without publishings the global
    // revision-access switch decides.
    if(l_user == null) {
      //not logged in - check if publishing exists
      if(PublishingLookup.findAllByBook(l_book).isEmpty()) {
        return AppUtils.isRevisionAccessEnabled();
      }
    } else if(!AccessControlHelper.hasAccess(l_book, AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER)) {
      // Logged-in users without an owner, collaborator or reviewer role get access only once the
      // book has at least one publishing.
      if(!PublishingLookup.findAllByBook(l_book).isEmpty()) {
        return true;
      }
      return false;
    }
    return true;
  }
}
