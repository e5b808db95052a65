/*
 * Checks access for element-level editor requests, using only the chapter id in the Chapter-Id
 * header. It denies a missing id, an unknown or edit-disabled chapter, or a chapter without a
 * book. Template and branch chapters use their own entry checks. Otherwise it checks book access
 * and caches the book and chapter for RequestContext.requireModel.
 */
package com.zensario.editor.controller;

import com.zensario.base.controller.AccessHandler;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class EditorChapterElementAccessHandler extends AccessHandler
{
  @Override
  public final boolean check(final HttpServletRequest request, final AccessControlType... accessTypes)
  {
    final String chapterId = request.getHeader("Chapter-Id");
    if (StringUtils.isBlank(chapterId)) return false;

    final Chapter chapter = ModelQueries.findById(Chapter.class, chapterId);
    if (chapter == null) return false;

    if (chapter.isEditDisabled()) return false;

    if (chapter.getType() == ChapterType.TEMPLATE)
      return AccessControlHelper.enterProjectChapter(chapter);
    if (chapter.getType() == ChapterType.BRANCH)
      return AccessControlHelper.enterBranchChapter(chapter);

    // A chapter with no book is denied here rather than passed to the access check.
    final Book book = chapter.getBook();
    if (book == null) return false;

    if (AccessControlHelper.hasAccess(book, accessTypes))
    {
      RequestContext.cacheModel(book);
      RequestContext.cacheModel(chapter);
      return true;
    }
    return false;
  }
}
