/*
 * Decides whether a request may reach the editor by finding an id, resolving it to a chapter,
 * element or book, and checking the caller's access to the resulting book. The id is taken from
 * the first non-blank of the chapter_id parameter, the chapter-id header, the id parameter, and
 * the fifth path segment. On success the book and any chapter are cached in RequestContext for the
 * controller to use.
 */
package com.zensario.editor.controller;

import com.zensario.base.controller.AccessHandler;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.RequestContext;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ChapterType;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class EditorAccessHandler extends AccessHandler
{
  @Override
  public final boolean check(final HttpServletRequest request, final AccessControlType... accessTypes)
  {
    // This handler is used for book, section and element.
    //  And, chapterId is not set for the entry of chapter editing page.

    String chapterId = request.getParameter("chapter_id");
    if (StringUtils.isBlank(chapterId))
    {
      chapterId = request.getHeader("chapter-id");
      if (StringUtils.isBlank(chapterId))
      {
        chapterId = request.getParameter("id");
        if (StringUtils.isBlank(chapterId))
        {
          // .../app/r/editor/edit/43f3a4b2-669f-4140-b2y6-f42163547265
          final String[] parts = request.getServletPath().split("/");
          if (parts.length < 5) return false;
          chapterId = parts[4];
        }
      }
    }

    Chapter chapter = ModelQueries.findById(Chapter.class, chapterId);
    // The id may not name a chapter, so it is tried as an element id next, taking that element's
    // chapter.
    if (chapter == null)
    {
      //  chapterId: Chapter ID, Element Id, Book Id. chapterId is chapterElementId if chapter is null
      final ChapterElement element = ChapterElementHelper.findElementCached(chapterId);
      if (element != null) chapter = element.getChapter();
    }

    final Book book;
    // With no chapter found either way, the id is treated as a book id.
    if (chapter == null)
    {
      book = BookUtils.findBookById(chapterId);
    }
    else
    {
      // An edit-disabled chapter blocks access.
      if (chapter.isEditDisabled()) return false;

      // Template and branch chapters return their own entry checks directly, skipping the book
      // check and leaving nothing cached.
      if (chapter.getType() == ChapterType.TEMPLATE)
        return AccessControlHelper.enterProjectChapter(chapter);
      if (chapter.getType() == ChapterType.BRANCH)
        return AccessControlHelper.enterBranchChapter(chapter);

      book = chapter.getBook();
    }

    if (AccessControlHelper.hasAccess(book, accessTypes))
    {
      RequestContext.cacheModel(book);
      if (chapter != null) RequestContext.cacheModel(chapter);
      return true;
    }
    return false;
  }
}
