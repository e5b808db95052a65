package com.zensario.book.editor.history;

import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;

/**
 * An abstract base class for commands.  Concrete subclasses must implement two
 * methods: undo and redo.  Each method returns a CommandResponse, which can
 * then be serialized into JSON.  Responses usually contain an HTML fragment
 * for each chapter element that was modified.
 *
 * A command keeps the ids of the elements before and after the affected
 * range.  Before elements are put back, subclasses check that these two are
 * still adjacent in the chapter; if not, the command reports a conflict.
 *
 * @see com.zensario.book.editor.history.CommandHistory
 */
public abstract class Command {
  private String previousId;
  private String nextId;

  Command() {
  }

  Command(String previousId, String nextId) {
    this.previousId = previousId;
    this.nextId = nextId;
  }

  public final String getPreviousId() {
    return previousId;
  }

  public void setPreviousId(String previousId) {
    this.previousId = previousId;
  }

  /**
   * A null previous id means the range starts at the top of the chapter, and responses report it
   * as "top".
   */
  final String getPreviousOrTop() {
    return previousId == null ? "top" : previousId;
  }

  public final String getNextId() {
    return nextId;
  }

  public void setNextId(String nextId) {
    this.nextId = nextId;
  }

  /**
   * A null next id means the range runs to the end of the chapter, and responses report it as
   * "bottom".
   */
  final String getNextOrBottom() {
    return nextId == null ? "bottom" : nextId;
  }

  public abstract CommandResponse undo();

  public abstract CommandResponse redo();

  /**
   * Determines whether the given chapter element can still be found.
   *
   * @param view A chapter element as it was when the action was applied
   * @return true if the element was found; otherwise, false
   */
  protected boolean isKnown(ChapterElement view) {
    // The lookup is by id only, so an element counts as known even if its stored content has
    // changed since the command was recorded.
    if (ChapterElementHelper.findElement(view.getId()) != null) {
      return true;
    }
    return false;
  }

  protected static CommandResponse conflict() {
    return new CommandResponse("conflict_happened");
  }

  /**
   * Replaces the version of the given chapter element with the one of the
   * stored element having the same id.
   *
   * @param element A chapter element kept by a command
   */
  protected static ChapterElement refreshVersion(ChapterElement element) {
    // Precondition: the element must still exist, and callers check isKnown first. The kept copy
    // takes the current stored version, so a following save is made against that version rather
    // than the one captured earlier.
    element.setVersion(ChapterElementHelper.findElement(element.getId())
      .getVersion());
    return element;
  }
}
