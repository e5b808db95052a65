/*
 * Records removed chapter elements, each with the neighbour ids it had, so a removal can be
 * reversed. Undo first checks that every recorded neighbour pair is still adjacent; if any is not,
 * it reports a conflict without restoring anything. Otherwise it reinserts the elements in
 * recorded order and returns their HTML and positions. Redo deletes the elements still found and
 * returns all their ids.
 */
package com.zensario.book.editor.history;

import com.zensario.book.domain.ElementPositionChecker;
import com.zensario.book.domain.ElementEntry;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.LinkedModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The remove command removes one or more existing chapter elements.  To undo a
 * remove, it puts the chapter elements back into place.
 */
public final class RemoveCommand extends Command {
  private final List<ElementEntry> removed = new ArrayList<>();

  public final void addRemoved(ElementEntry entry) {
    removed.add(entry);
  }

  @Override
  public final CommandResponse undo() {
    if (removed.isEmpty()) {
      return null;
    }

    // Only the first element's chapter is used to check every entry.
    ElementEntry first = removed.get(0);
    ElementPositionChecker order = new ElementPositionChecker(first.element.getChapter());

    for (ElementEntry entry : removed) {
      // key serves as the previous id and label as the next id.
      if (!order.isAdjacentPair(entry.key, entry.label)) {
        return conflict();
      }
    }

    CommandResponse response = new CommandResponse("undo_remove");
    JsonArray positions = new JsonArray();

    // Maps each recorded previous id to the element restored last after it, so
    // elements sharing a previous id are restored in their order.
    Map<String, String> idsByOriginalId = new HashMap<>();

    for (ElementEntry entry : removed) {
      // Example: a and b both recorded after p with next n. a goes after p, the map then holds
      // p→a, and b goes after a.
      String previousId = idsByOriginalId.getOrDefault(entry.key, entry.key);
      entry.element.recordChange(previousId, entry.label, true);
      idsByOriginalId.put(entry.key, entry.element.getId());
      response.appendHtml(RendererFactory.create(
        entry.element).toEditHtml());

      JsonObject position = new JsonObject();
      position.putString("id", entry.element.getId());
      // A null previous id stands for the top of the chapter.
      position.putString("previous", previousId == null
        ? "top"
        : previousId);
      positions.addValue(position);
    }
    response.putValue("positions", positions);
    return response;
  }

  @Override
  public final CommandResponse redo() {
    if (removed.isEmpty()) {
      return null;
    }

    // Elements no longer found are skipped, but their ids are still reported below.
    removed.stream()
      .map(entry -> entry.element)
      .filter(this::isKnown)
      .forEach(LinkedModel::delete);

    JsonArray ids = new JsonArray();
    removed.forEach(
      entry -> ids.addString(entry.element.getId()));

    CommandResponse response = new CommandResponse("redo_remove");
    response.putValue("id", ids);
    return response;
  }
}
