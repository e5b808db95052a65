/*
 * Keeps one editor's undo and redo stacks of commands. Pushing a command adds it to the undo stack
 * and empties the redo stack. Undo and redo move the top command to the other stack before running
 * it, so the command moves even when it returns null or a conflict. Each response is then flagged
 * with whether further undo or redo steps remain.
 */
package com.zensario.book.editor.history;

import com.zensario.base.RequestContext;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a stack of commands that can be undone and redone.
 */
public final class CommandHistory {
  private final List<Command> undoStack = new ArrayList<>();
  private final List<Command> redoStack = new ArrayList<>();

  public final void push(Command command) {
    trimStack(undoStack);
    undoStack.add(command);
    redoStack.clear();
  }

  public final CommandResponse undo() {
    if (undoStack.isEmpty()) {
      return null;
    }
    Command command = undoStack.remove(undoStack.size() - 1);
    trimStack(redoStack);
    redoStack.add(command);
    return annotate(command.undo());
  }

  public final CommandResponse redo() {
    if (redoStack.isEmpty()) {
      return null;
    }
    Command command = redoStack.remove(redoStack.size() - 1);
    trimStack(undoStack);
    undoStack.add(command);
    return annotate(command.redo());
  }

  /**
   * The flags reflect the stacks after the move, and a key is left out rather than set to false.
   */
  private CommandResponse annotate(CommandResponse response) {
    if (response == null) {
      return null;
    }
    if (!undoStack.isEmpty()) {
      response.putString("undoable", "true");
    }
    if (!redoStack.isEmpty()) {
      response.putString("redoable", "true");
    }
    return response;
  }

  /**
   * One removal per call before each add: at four entries nothing is dropped and the add gives
   * five; at five the oldest is dropped, so the stack stays at five.
   */
  private static void trimStack(List<Command> stack) {
    int historySize = 4;

    // The size is only limited in service mode for users who are not admins.
    if (AppUtils.isServiceMode() && !RequestContext.requireUser().isAdmin()) {
      if (stack.size() > historySize) {
        stack.remove(0);
      }
    }
  }

  public final void clear() {
    undoStack.clear();
    redoStack.clear();
  }
}
