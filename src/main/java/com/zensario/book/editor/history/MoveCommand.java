/*
 * Undo puts the run back between the neighbours it had before the move, and redo puts it between
 * the ones it was moved to. Both go through applyMove. It checks that both end elements still
 * exist and that the target neighbours are still adjacent, and reports a conflict otherwise. Only
 * then does it have the helper relink the run.
 */
package com.zensario.book.editor.history;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ElementPositionChecker;

/**
 * Moves a run of chapter elements, from first to last, between two positions.
 */
public final class MoveCommand extends Command {
  private final ChapterElement first;
  private final ChapterElement last;
  private final String undoPreviousId;
  private final String undoNextId;
  private final String redoPreviousId;
  private final String redoNextId;

  public MoveCommand(ChapterElement first, ChapterElement last,
                     String undoPreviousId, String undoNextId, String redoPreviousId,
                     String redoNextId) {
    this.first = first;
    this.last = last;
    this.undoPreviousId = undoPreviousId;
    this.undoNextId = undoNextId;
    this.redoPreviousId = redoPreviousId;
    this.redoNextId = redoNextId;
  }

  @Override
  public final CommandResponse undo() {
    return applyMove("undo_move", undoPreviousId, undoNextId);
  }

  @Override
  public final CommandResponse redo() {
    return applyMove("redo_move", redoPreviousId, redoNextId);
  }

  private CommandResponse applyMove(String method, String previousId, String nextId) {
    // Only the two ends of the run are looked up; the elements between them are not checked.
    if (!isKnown(first) || !isKnown(last)) {
      return conflict();
    }

    ElementPositionChecker order = new ElementPositionChecker(first.getChapter());

    // The target position must still lie between two adjacent elements.
    if (!order.isAdjacentPair(previousId, nextId)) {
      return conflict();
    }
    ChapterElementHelper.updateElement(
      first.getId(), last.getId(), previousId, nextId);

    CommandResponse response = new CommandResponse(method);
    response.putString("first", first.getId());
    response.putString("last", last.getId());
    // A null previous id places the run at the top of the chapter, and the response carries no
    // next id.
    response.putString("previous", previousId == null
      ? "top"
      : previousId);
    return response;
  }
}
