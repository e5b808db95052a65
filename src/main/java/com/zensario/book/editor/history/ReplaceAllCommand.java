/*
 * Records a replace-all over many elements, keeping for each the text before (passed in) and after
 * (read from the element when added; for images, the caption). Undo and redo write the matching
 * list back element by element. Elements that no longer exist are skipped rather than reported as
 * a conflict. The step then renders every element of the first element's chapter.
 */
package com.zensario.book.editor.history;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.RendererFactory;

import java.util.ArrayList;
import java.util.List;

public final class ReplaceAllCommand extends Command {
  private final List<ChapterElement> elements = new ArrayList<>();
  private final List<String> undoContents = new ArrayList<>();
  private final List<String> redoContents = new ArrayList<>();

  /**
   * Call only after the element holds its new text, since the redo text is read from it here. The
   * three lists stay index-aligned.
   */
  public final void addElement(ChapterElement element,
                               String undoContent) {
    elements.add(element);
    undoContents.add(undoContent);

    if (element.isImage()) {
      redoContents.add(
        element.getConfigString("caption", null));
    } else {
      redoContents.add(element.getContent());
    }
  }

  @Override
  public final CommandResponse undo() {
    return applyContents(
      "undo", undoContents);
  }

  @Override
  public final CommandResponse redo() {
    return applyContents(
      "redo", redoContents);
  }

  private CommandResponse applyContents(String method, List<String> contents) {
    if (elements.isEmpty()) {
      return null;
    }

    for (int i = 0; i < elements.size(); i++) {
      applyContent(elements.get(i), contents.get(i));
    }
    return buildResponse(method);
  }

  private void applyContent(ChapterElement element, String content) {
    if (!isKnown(element)) {
      return;
    }

    if (element.isImage()) {
      element.setConfig(new Object[]{"caption", content});
    } else {
      element.setContent(content);
    }
    element.save();
  }

  private CommandResponse buildResponse(String method) {
    CommandResponse response = new CommandResponse(
      method + "_replace_all");

    // The whole chapter is re-rendered, not just the changed elements.
    for (ChapterElement element : elements.get(0).getChapter().getElements()) {
      response.appendHtml(
        RendererFactory.create(element).toEditHtml());
    }
    return response;
  }
}
