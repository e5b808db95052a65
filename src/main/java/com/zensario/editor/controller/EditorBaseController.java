/*
 * Saves one chapter element by either inserting a new element between two neighbours or updating
 * an existing one, under a per-chapter lock. Each path builds an undo command, lets the subclass
 * do the actual work through insertBetween or updateElement, and pushes the command to the history
 * registry. Subclasses may write HTML into a shared buffer, and the rendered element is appended
 * after it. The numbering context is closed however the call ends.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ElementPositionChecker;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.history.CreateCommand;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.book.editor.history.MultiUpdateCommand;
import com.zensario.editor.VersionChecker;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.NumberingContext;

import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;

public abstract class EditorBaseController extends BaseController
{
  @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  @Transactional
  public JsonObject save(final Chapter chapter, final JsonObject json)
  {
    try
    {
      final String elementId = json.getString("id");

      ChapterElement element;

      // Lock the chapter while its elements are changed.
      final Lock lock = EditorLockRegistry.lockForChapter(chapter);
      // The lock is taken before the try so that the finally block only unlocks a lock that is
      // held; an exception inside still releases it.
      lock.lock();
      final StringBuilder html = new StringBuilder();
      try
      {
        // A blank id or an id starting with "unknown" marks an element the client created but the
        // server has not stored yet.
        if (StringUtils.isBlank(elementId) || elementId.startsWith("unknown"))
        {
          // Insert a new element between previous and next.
          final String previousId = json.getString("previous_id");
          final String nextId = json.getString("next_id");

          final ElementPositionChecker r = new ElementPositionChecker(chapter);
          // The two neighbour ids must be adjacent in this chapter; otherwise the request fails
          // with ELEMENT_UNLINKED and nothing is inserted.
          if (!r.isAdjacentPair(previousId, nextId)) throw ErrorType.ELEMENT_UNLINKED.newException();

          final CreateCommand item = new CreateCommand(previousId, nextId);
          element = insertBetween(item, chapter, previousId, nextId, json, html);

          // History is pushed only after insertBetween returns, so a failed insert records no undo
          // step.
          HistoryRegistry.getInstance().push(item, request);
        }
        else
        {
          element = ChapterElementHelper.findElement(elementId);
          if (element == null) throw ErrorType.ELEMENT_REMOVED.newException();
          if (chapter.isForeignElement(element)) throw ErrorType.ERROR_400.newException();

          // A version mismatch does not stop the save; the stored version is sent back in an
          // X-JSON header so the client can react.
          if (VersionChecker.isVersionChanged(element, json))
          {
            response.addHeader("X-JSON", new JsonObject("version", element.getVersion()).render());
          }

          final MultiUpdateCommand item = new MultiUpdateCommand();
          // The undo copy comes from the first loaded instance; the element is then loaded again
          // and that second instance is what updateElement receives.
          item.addUndoElement(element);

          element = ChapterElementHelper.findElement(elementId);
          element = updateElement(item, element, json, html);

          HistoryRegistry.getInstance().push(item, request);
        }
        // The chapter content is refreshed after either branch while the lock is still held.
        chapter.updateContent();

      } finally
      {
        lock.unlock();
      }
      // Rendering runs after unlocking; if the subclass returned null, the response holds only the
      // HTML it wrote into the buffer.
      if (element != null) html.append(RendererFactory.create(element).toEditHtml());

      return new JsonObject("html", html.toString());
    } finally
    {
      NumberingContext.closeContext();
    }
  }

  protected abstract ChapterElement insertBetween(final CreateCommand item, final Chapter chapter,
      final String previousId, final String nextId, final JsonObject json, final StringBuilder html);

  protected abstract ChapterElement updateElement(final MultiUpdateCommand item, final ChapterElement element,
      final JsonObject json, final StringBuilder html);
}
