/*
 * Records edits that turned runs of elements into other runs, possibly several runs in one
 * command, and plays either version back. Each group pairs the run as it was (undo elements) with
 * the run as it became (redo elements), plus the id that follows the run. Undo and redo mirror
 * each other. First they delete the trailing elements of the version being left. Then, for each
 * group, they save the target version's first element over the stored one and chain its remaining
 * elements after it. The response maps each touched id to rendered HTML and lists the removed ids.
 */
package com.zensario.book.editor.history;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ElementPositionChecker;
import com.zensario.book.domain.render.RendererFactory;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups several updates into one command.  Each group holds the undo and redo
 * versions of a run of elements.  The first element of a run is updated in
 * place; the others are inserted after it, and the extra elements of the other
 * version are removed.
 */
public final class MultiUpdateCommand extends Command {
  private final List<UpdateGroup> groups = new ArrayList<>();

  /**
   * The group that the add methods and id setters write to; startGroup replaces it.
   */
  private UpdateGroup currentGroup = new UpdateGroup();

  public MultiUpdateCommand() {
    // This initial group has no neighbour ids until setPreviousId or setNextId is called, and it
    // receives any elements added before the first startGroup call.
    groups.add(currentGroup);
  }

  public final void startGroup(String previousId, String nextId) {
    currentGroup = new UpdateGroup();
    currentGroup.previousId = previousId;
    currentGroup.nextId = nextId;
    groups.add(currentGroup);
  }

  public final void addUndoElement(ChapterElement element) {
    currentGroup.undoElements.add(element);
  }

  public final void addRedoElement(ChapterElement element) {
    currentGroup.redoElements.add(element);
  }

  /**
   * Writes to the current group and to the command, so the command's own fields hold whatever was
   * set last.
   */
  @Override
  public final void setPreviousId(String previousId) {
    currentGroup.previousId = previousId;
    super.setPreviousId(previousId);
  }

  @Override
  public final void setNextId(String nextId) {
    currentGroup.nextId = nextId;
    super.setNextId(nextId);
  }

  @Override
  public final CommandResponse undo() {
    if (!hasChanges()) {
      return null;
    }
    MultiUpdateCommand command = this;
    CommandResponse response = new CommandResponse("undo_update");
    JsonObject updates = new JsonObject();
    JsonArray removals = new JsonArray();

    // Remove the elements that only the redo version of a group added.
    groups.forEach(group -> {
      UpdateGroup updateGroup = group;
      // Example: with redo version [a, b, c] and undo version [a], undo deletes b and c if they
      // are still found and reports them under "remove"; a is kept because it is updated in place.
      if (updateGroup.redoElements.size() > 1) {
        updateGroup.redoElements
          .subList(1, updateGroup.redoElements.size())
          .stream()
          .filter(element -> command.isKnown(element))
          .forEach(element -> {
            removals.addString(element.getId());
            element.delete();
          });
      }
    });

    if (!removals.isEmpty()) {
      response.putValue("remove", removals);
    }

    // Runs only after all removals, so the other version's trailing elements no longer sit between
    // each group's first element and its next id when adjacency is checked.
    for (UpdateGroup group : command.groups) {
      UpdateGroup updateGroup = group;
      if (updateGroup.undoElements.isEmpty()) {
        continue;
      }
      ChapterElement update = updateGroup.undoElements.get(0);

      if (!command.isKnown(update)) {
        // A conflict ends the loop; groups already saved and the deletions above stay in effect.
        return conflict();
      }
      // Copies the stored element's current version into this kept copy before saving it over the
      // stored one.
      refreshVersion(update).save();

      JsonArray htmls = updates.getOrCreateArray(update.getId());
      htmls.addString(RendererFactory.create(update).toEditHtml());

      if (updateGroup.undoElements.size() > 1) {
        ElementPositionChecker order = new ElementPositionChecker(update.getChapter());
        String previousId = update.getId();
        // The chain is inserted between the first element and the group's recorded next id.
        String nextId = updateGroup.nextId;

        if (!order.isAdjacentPair(previousId, nextId)) {
          return conflict();
        }

        // Example: undo version [a, b, c] with next n puts b between a and n, then c between b and
        // n.
        for (int i = 1; i < updateGroup.undoElements.size(); i++) {
          ChapterElement element = updateGroup.undoElements.get(i);
          element.recordChange(previousId, nextId, true);
          JsonArray trailers = updates.getOrCreateArray(element.getId());
          trailers.addString(RendererFactory.create(element).toEditHtml());
          previousId = element.getId();
        }
      }
    }
    response.putValue("updates", updates);
    return response;
  }

  @Override
  public final CommandResponse redo() {
    if (!hasChanges()) {
      return null;
    }
    MultiUpdateCommand command = this;
    CommandResponse response = new CommandResponse("redo_update");
    JsonObject updates = new JsonObject();
    JsonArray removals = new JsonArray();

    // Remove the elements that only the undo version of a group added.
    groups.forEach(group -> {
      UpdateGroup updateGroup = group;
      if (updateGroup.undoElements.size() > 1) {
        updateGroup.undoElements.subList(1, updateGroup.undoElements.size())
          .stream()
          .filter(element -> command.isKnown(element))
          .forEach(element -> {
            removals.addString(element.getId());
            element.delete();
          });
      }
    });

    if (!removals.isEmpty()) {
      response.putValue("remove", removals);
    }

    // Same steps as undo with the two versions swapped.
    for (UpdateGroup group : command.groups) {
      UpdateGroup updateGroup = group;
      if (updateGroup.redoElements.isEmpty()) {
        continue;
      }
      ChapterElement update = updateGroup.redoElements.get(0);

      if (!command.isKnown(update)) {
        return conflict();
      }
      refreshVersion(update).save();

      JsonArray htmls = updates.getOrCreateArray(update.getId());
      htmls.addString(RendererFactory.create(update).toEditHtml());

      if (updateGroup.redoElements.size() > 1) {
        ElementPositionChecker order = new ElementPositionChecker(update.getChapter());
        String previousId = update.getId();
        String nextId = updateGroup.nextId;

        if (!order.isAdjacentPair(previousId, nextId)) {
          return conflict();
        }

        for (int i = 1; i < updateGroup.redoElements.size(); i++) {
          ChapterElement element = updateGroup.redoElements.get(i);
          element.recordChange(previousId, nextId, true);
          JsonArray trailers = updates.getOrCreateArray(element.getId());
          trailers.addString(RendererFactory.create(element).toEditHtml());
          previousId = element.getId();
        }
      }
    }
    response.putValue("updates", updates);
    return response;
  }

  /**
   * @return true if any group has both undo and redo elements
   */
  private boolean hasChanges() {
    // A group counts only when it holds both versions, but once any group does, undo and redo also
    // process groups that hold only the side they need.
    return groups.stream()
      .anyMatch(group -> !group.undoElements.isEmpty()
        && !group.redoElements.isEmpty());
  }
}
