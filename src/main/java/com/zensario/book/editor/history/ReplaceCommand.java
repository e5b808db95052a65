/*
 * Records a single text replacement. Undo writes back the given old text and redo writes the text
 * the element held at construction; for images, the text is the caption in the configuration. Each
 * step returns a conflict if the element no longer exists; otherwise it saves and returns the
 * element's id and rendered HTML.
 */
package com.zensario.book.editor.history;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;

public final class ReplaceCommand extends Command {
  private final ChapterElement element;
  private final String undoContent;
  private final String redoContent;

  /**
   * Construct only after the new text is set on the element, because the redo text is taken from
   * it now.
   */
  public ReplaceCommand(ChapterElement element, String undoContent) {
    this.element = element;
    this.undoContent = undoContent;

    if (element.isImage()) {
      redoContent = element.getConfigString("caption", null);
    } else {
      redoContent = element.getContent();
    }
  }

  @Override
  public final CommandResponse undo() {
    return applyReplace("undo_replace", undoContent);
  }

  @Override
  public final CommandResponse redo() {
    return applyReplace("redo_replace", redoContent);
  }

  private CommandResponse applyReplace(String method, String content) {
    if (!isKnown(element)) {
      return conflict();
    }
    setContent(content);
    return buildResponse(method);
  }

  private void setContent(String content) {
    if (element.isImage()) {
      element.setConfig(new Object[]{"caption", content});
    } else {
      element.setContent(content);
    }
    element.save();
  }

  private CommandResponse buildResponse(String method) {
    CommandResponse response = new CommandResponse(method);
    response.putString("id", element.getId());
    response.appendHtml(RendererFactory.create(element).toEditHtml());
    return response;
  }
}
