package com.zensario.book.editor.history;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Restores the configuration of updated chapter elements.
 */
public final class UpdateCommand extends Command {
  private final List<ChapterElement> undoElements = new ArrayList<>();
  private final List<ChapterElement> redoElements = new ArrayList<>();

  public final void addUndoElement(ChapterElement element) {
    undoElements.add(element);
  }

  public final void addRedoElement(ChapterElement element) {
    redoElements.add(element);
  }

  @Override
  public final CommandResponse undo() {
    // Both lists must be non-empty; otherwise nothing is applied and null is returned.
    if (hasChanges()) {
      return buildResponse("undo_update", undoElements);
    }
    return null;
  }

  @Override
  public final CommandResponse redo() {
    if (hasChanges()) {
      return buildResponse("redo_update", redoElements);
    }
    return null;
  }

  /**
   * @return true if both undo and redo elements are recorded
   */
  private boolean hasChanges() {
    return !undoElements.isEmpty() && !redoElements.isEmpty();
  }

  /**
   * Copies the configuration of the given elements to the stored elements with
   * the same ids, saves and renders them.  The first stored element found is
   * reported as "id"; the ids of the others are listed under "remove".
   * Elements that can no longer be found are skipped.
   *
   * @param method the response code
   * @param elements the elements holding the configuration to restore
   * @return the response, or null if no element was found
   */
  private static CommandResponse buildResponse(String method,
                                               List<ChapterElement> elements) {
    CommandResponse response = null;
    JsonArray removals = new JsonArray();

    for (ChapterElement element : elements) {
      // The configuration is written to the stored element found by id, not to the kept copy.
      ChapterElement chapterElement = ChapterElementHelper.findElement(element.getId());
      if (chapterElement == null) {
        continue;
      }

      if (response == null) {
        response = new CommandResponse(method);
        response.putString("id", chapterElement.getId());
      } else {
        // The ids match, since the stored element was found by this id.
        removals.addString(element.getId());
      }

      // Only the configuration value is copied.
      chapterElement.setConfigValue(element.getConfigValue());
      chapterElement.save();

      response.appendHtml(RendererFactory.create(
        chapterElement).toEditHtml());
    }

    if (response != null) {
      // "remove" is present on every non-null response, even as an empty array.
      response.putValue("remove", removals);
    }
    return response;
  }
}
