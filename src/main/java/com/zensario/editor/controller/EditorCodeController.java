/*
 * Reads and edits the caption of a code element, kept as a $r_title(...) line in front of the code
 * in the element's content. Both methods first require the element to belong to the chapter cached
 * by the access handler and to be a code element, and reject anything else with ERROR_400.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.RequestContext;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class EditorCodeController extends BaseController
{
  @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonObject getCaption(final ChapterElement element)
  {
    final Chapter chapter = RequestContext.requireModel(Chapter.class);
    if (chapter.isForeignElement(element)) throw ErrorType.ERROR_400.newException();
    if (!element.isCode()) throw ErrorType.ERROR_400.newException();

    // The element text is returned as the caption; updateCaption compares it against the wrapped
    // form it writes.
    return new JsonObject("caption", ChapterElementHelper.getElementText(element));
  }

  @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonObject updateCaption(final ChapterElement element, final JsonObject json)
  {
    final Chapter chapter = RequestContext.requireModel(Chapter.class);
    if (chapter.isForeignElement(element)) throw ErrorType.ERROR_400.newException();
    if (!element.isCode()) throw ErrorType.ERROR_400.newException();

    String newCaption = json.getString("caption");

    // A caption such as "Intro" becomes "$r_title(Intro)"; a blank caption stays blank, which
    // means removing the existing caption.
    if (StringUtils.isNotBlank(newCaption)) newCaption = String.format("$r_title(%s)", newCaption);

    String oldCaption = ChapterElementHelper.getElementText(element);
    // Nothing is saved when both captions are blank or when they match exactly, case-sensitively.
    if (!StringUtils.isAllBlank(oldCaption, newCaption) && !Strings.CS.equals(newCaption, oldCaption))
    {
      // With no old caption, the new caption line goes in front of the unchanged content.
      if (StringUtils.isBlank(oldCaption))
      {
        element.setContent(newCaption + "\n" + element.getContent());
      }
      else
      {
        String code = element.getContent();
        final int index;
        // Everything up to and including the first ")\n" is dropped: for "$r_title(A)\nint x;" the
        // index is 10 and substring(12) leaves "int x;". With no match the content is kept whole
        // and untrimmed.
        if ((index = code.indexOf(")\n")) > 0) code = code.substring(index + 2).trim();
        if (StringUtils.isBlank(newCaption))
        {
          element.setContent(code);
        }
        else
        {
          element.setContent(newCaption + "\n" + code);
        }
      }
      element.save();
    }
    // The element is re-rendered even when nothing was saved.
    return new JsonObject("html", RendererFactory.create(element).toEditHtml());
  }
}
