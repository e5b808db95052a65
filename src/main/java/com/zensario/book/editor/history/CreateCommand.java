/*
 * Records elements that were created together between two neighbours, so the creation can be
 * undone and redone. Undo deletes the elements that are still found and returns every id, found or
 * not. Redo reinserts them as a chain, but only while the recorded previous and next elements are
 * still adjacent; otherwise it reports a conflict and inserts nothing.
 */
package com.zensario.book.editor.history;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ElementPositionChecker;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonConverter;
import com.zensario.model.LinkedModel;

import java.util.ArrayList;
import java.util.List;

public final class CreateCommand extends Command {
  private final List<ChapterElement> elements = new ArrayList<>();

  public CreateCommand(String previousId, String nextId) {
    super(previousId, nextId);
  }

  /**
   * Null elements are ignored, so the list keeps only elements to recreate, in insertion order.
   */
  public final void addElement(ChapterElement element) {
    if (element != null) {
      elements.add(element);
    }
  }

  @Override
  public final CommandResponse undo() {
    if (elements.isEmpty()) {
      return null;
    }
    // Delete the created elements that still exist.
    elements.stream()
      .filter(this::isKnown)
      .forEach(LinkedModel::delete);

    CommandResponse response = new CommandResponse("undo_create");
    response.putValue("id", JsonConverter.buildArray(
      array -> elements.forEach(
        element -> array.addString(element.getId()))));
    return response;
  }

  @Override
  public final CommandResponse redo() {
    if (elements.isEmpty()) {
      return null;
    }

    String previousId = getPreviousId();
    String nextId = getNextId();
    // Only the first element's chapter is consulted for the adjacency check.
    ElementPositionChecker order = new ElementPositionChecker(elements.get(0).getChapter());

    // Each element is inserted after the one inserted before it.
    if (order.isAdjacentPair(previousId, nextId)) {
      CommandResponse response = new CommandResponse(
        "redo_create");
      response.putString("previous", getPreviousOrTop());
      response.putString("next", getNextOrBottom());

      for (ChapterElement element : elements) {
        element.recordChange(previousId, nextId, true);
        response.appendHtml(RendererFactory.create(
          element).toEditHtml());
        // Chains the inserts: with previous p, next n and elements a, b, a goes between p and n,
        // then b between a and n.
        previousId = element.getId();
      }
      return response;
    }
    return conflict();
  }
}
