/*
 * Serves the chapter editor's endpoints. get returns an element's data for an edit dialog, edit
 * opens the editor page for a chapter, editElement and mergeElements render elements as HTML,
 * remove deletes elements under the chapter lock with an undo record, and closeEditor drops the
 * chapter's history. Most element endpoints first check that the element belongs to the chapter
 * cached from the Chapter-Id header, and throw IllegalArgumentException when it does not.
 */
package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.app.domain.Favorite;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.FavoriteType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Cacheable;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.ElementEntry;
import com.zensario.book.domain.render.ChapterIncludeRenderer;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.book.editor.EditorPage;
import com.zensario.book.editor.history.HistoryRegistry;
import com.zensario.book.editor.history.RemoveCommand;
import com.zensario.book.index.IndexLines;
import com.zensario.editor.VersionChecker;
import com.zensario.html.component.UIScript;
import com.zensario.html.page.MessagePage;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class EditorController extends BaseController
{
  private static final Logger logger = Logger.getLogger(EditorController.class.getName());

  @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonObject get(final ChapterElement element)
  {
    final Chapter chapter = RequestContext.requireModel(Chapter.class);
    if (!chapter.isOwnedBy(element)) throw new IllegalArgumentException();

    return JsonConverter.buildObject(json ->
    {
      json.putString("id", element.getId());
      json.putString("html", RendererFactory.create(element).toEditHtml());
      final StyleType styleType = element.getStyleType();
      json.putEnum("type", styleType);

      // The element's config object gains extra keys depending on the style type, and the whole
      // object is returned under "config".
      final JsonObject config = element.getConfigObject();
      String content = element.getContent();
      switch (styleType)
      {
        case IMAGE:
          if (StringUtils.isNotBlank(content))
          {
            final String mode = config.getString("mode");
            // In file mode only the text before the first space is kept: "pic.png width=50" gives
            // "pic.png". A leading space (index 0) keeps the content as it is.
            if ("file".equals(mode))
            {
              // Keep only the part before the first space.
              final int index = content.indexOf(" ");
              if (index > 0)
              {
                content = content.substring(0, index);
              }
            }
            config.putString("value", content);
          }
          break;

        case INCLUDE:
          if (StringUtils.isNotBlank(content))
          {
            config.putString("include", content);
            // Besides the raw include string, the matched chapter is added as simple JSON; if no
            // chapter is found only the string is sent.
            final Model model = ChapterIncludeRenderer.findChapter(content);
            if (model != null) config.putValue("chapter", model.toJson(JsonMode.SIMPLE));
          }
          break;

        case INDEX:
          // Main and see-also lines are each joined with newlines, so entries a and b become
          // "a\nb" under "see" or "seeAlso"; an empty list leaves its key out.
          final IndexLines lines = new IndexLines(content);
          if (!lines.mainLines.isEmpty())
          {
            final StringBuilder mainBuffer = new StringBuilder();
            lines.mainLines.forEach(item ->
            {
              if (mainBuffer.length() > 0) mainBuffer.append("\n");
              mainBuffer.append(item);
            });
            config.putString("see", mainBuffer.toString());
          }
          if (!lines.seeAlsoLines.isEmpty())
          {
            final StringBuilder seeAlsoBuffer = new StringBuilder();
            lines.seeAlsoLines.forEach(item ->
            {
              if (seeAlsoBuffer.length() > 0) seeAlsoBuffer.append("\n");
              seeAlsoBuffer.append(item);
            });
            config.putString("seeAlso", seeAlsoBuffer.toString());
          }
          break;

        // The switch has no default, so other style types return the config unchanged.
        case JAVASCRIPT_MODULE:
          if (StringUtils.isNotBlank(content)) config.putString("javascriptModule", content);
      }
      json.putValue("config", config);
    });
  }

  @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  @MethodDescription(description = "book")
  @Cacheable(timeout = 1)
  public void edit(final Chapter chapter)
  {
    try
    {
      // A chapter that references another chapter shows a message page instead of the editor.
      if (chapter.hasReference())
      {
        writeHtml(new MessagePage().renderPage(I18n.translate("label.cannot_edit_chapter_which_reference_other_chapter")));
        return;
      }

      // A chapter with an ORIGINAL_ID gets a script that asks for confirmation and then opens the
      // editor on that original chapter.
      final String originalId = chapter.getConfigString("ORIGINAL_ID", null);
      if (StringUtils.isNotBlank(originalId))
      {
        final String message = I18n.translate("label.tagged_chapter_edit_message");
        final String script = String.format("if (confirm('%s')) window.location.href = '/r/editor/edit/%s';",
            message, originalId);
        writeHtml(new UIScript(script));
        return;
      }
      // Directory chapters are rejected only after the reference and original checks above.
      if (chapter.getType() == ChapterType.DIRECTORY) throw new IllegalArgumentException();

      // Records an OPENED favorite for the chapter in its own transaction before the editor page
      // is written.
      SqlTransaction.execute(() ->
      {
        final Favorite favorite = new Favorite();
        favorite.setType(FavoriteType.OPENED);
        favorite.setSubject(chapter.getId());
        favorite.insert();
      });
      WebUtils.writePage(response, new EditorPage(chapter).createPage());

    } finally
    {
      NumberingContext.closeContext();
    }
  }

  @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonObject editElement(final String elementId, final JsonObject json)
  {
    ChapterElement element;

    // An "unknown" id builds a transient element of type "normal" that is not looked up, so no
    // ownership or version check applies to it.
    if (elementId.startsWith("unknown"))
    {
      element = new ChapterElement();
      element.setId(elementId);
      element.setType("normal");
    }
    else
    {
      element = ChapterElementHelper.findElement(elementId);
      final Chapter chapter = RequestContext.requireModel(Chapter.class);
      if (!chapter.isOwnedBy(element)) throw new IllegalArgumentException();

      // Unlike save, a stale version here rejects the request with VERSION_OVERRIDDEN.
      if (VersionChecker.isVersionChanged(element, json))
      {
        throw ErrorType.VERSION_OVERRIDDEN.newException();
      }
    }

    // Only the rendering is inside this try, so the numbering context is closed after rendering
    // whether or not it fails.
    try
    {
      return new JsonObject("html", BookUtils.renderElement(element));
    } finally
    {
      NumberingContext.closeContext();
    }
  }

  @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonObject mergeElements(final JsonObject json)
  {
    final Chapter chapter = RequestContext.requireModel(Chapter.class);

    final StringBuilder html = new StringBuilder();

    // Ids are separated by "|": "a|b" renders a, then "<br><br>", then b. A missing "id" key
    // returns empty HTML.
    final String elementIds = json.getString("id");
    if (elementIds != null)
    {
      for (final String elementId : elementIds.split("\\|"))
      {
        if (html.length() > 0) html.append("<br><br>");
        final ChapterElement element;
        // Any id that is no longer found aborts the whole request with ELEMENT_REMOVED.
        if ((element = ChapterElementHelper.findElement(elementId)) == null)
          throw ErrorType.ELEMENT_REMOVED.newException();

        if (!chapter.isOwnedBy(element)) throw new IllegalArgumentException();

        html.append(BookUtils.renderElement(element));
      }
    }
    return new JsonObject("html", html.toString());
  }

  @AccessControl2(roles = Role.WRITER, handler = EditorChapterElementAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  @Transactional
  public void remove(final JsonObject json)
  {
    final List<ElementEntry> elementEntries = new ArrayList<>();

    final Chapter chapter = RequestContext.requireModel(Chapter.class);
    // Every entry, with its previous and next ids, is collected and checked before the lock is
    // taken, so a foreign element aborts the request before anything is deleted.
    json.forEachObject("elements", item ->
    {
      final ChapterElement element = ChapterElementHelper.findElement(item.getString("id"));
      if (chapter.isForeignElement(element)) throw new IllegalArgumentException();
      elementEntries.add(new ElementEntry(element, item.getString("previous"), item.getString("next")));
    });
    // An empty list returns without locking or recording history.
    if (elementEntries.isEmpty()) return;

    // Under the chapter lock, each entry is added to the undo command and then deleted in list
    // order, after which the content is refreshed and the command is pushed.
    EditorLockRegistry.runWithLock(chapter, () ->
    {
      final RemoveCommand item = new RemoveCommand();
      elementEntries.forEach(e ->
      {
        item.addRemoved(e);

        e.element.delete();
      });
      chapter.updateContent();

      HistoryRegistry.getInstance().push(item, request);
    });
  }

  public void closeEditor(final User user, final String chapterId)
  {
    logger.info(new StringBuilder("close_editor_").append(chapterId).append("_by_").append(user).toString());

    // Removes the history entries stored under this chapter id; the user is only logged.
    HistoryRegistry.getInstance().remove(chapterId);
  }

}
