/*
 * Holds one command history per editor in a single shared instance. Every method is synchronized,
 * so concurrent requests do not interleave on the map or on a history. push creates a history on
 * first use, while undo, redo and clear do nothing when none exists. push and clear read the key
 * from the request header, while undo, redo and remove take it directly.
 */
package com.zensario.book.editor.history;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Maps editors to command histories.  The editor is identified by the
 * "editor" request header.
 */
public final class HistoryRegistry {
  private static final HistoryRegistry instance = new HistoryRegistry();

  public static HistoryRegistry getInstance() {
    return instance;
  }

  private final Map<String, CommandHistory> historiesByEditor
    = new HashMap<>();

  public final synchronized void push(Command command, HttpServletRequest request) {
    // Without the header the key is null, which HashMap accepts, so all such requests share one
    // history.
    String requestId = request.getHeader("editor");
    CommandHistory commandHistory = historiesByEditor.get(requestId);

    if (commandHistory == null) {
      commandHistory = new CommandHistory();
      historiesByEditor.put(requestId, commandHistory);
    }
    commandHistory.push(command);
  }

  public final synchronized CommandResponse undo(String requestId) {
    CommandHistory commandHistory = historiesByEditor.get(requestId);

    if (commandHistory == null) {
      return null;
    }
    return commandHistory.undo();
  }

  public final synchronized CommandResponse redo(String requestId) {
    CommandHistory commandHistory = historiesByEditor.get(requestId);

    if (commandHistory == null) {
      return null;
    }
    return commandHistory.redo();
  }

  public final synchronized void clear(HttpServletRequest request) {
    CommandHistory commandHistory = historiesByEditor.get(request.getHeader(
      "editor"));

    if (commandHistory != null) {
      commandHistory.clear();
    }
  }

  public final synchronized void remove(String requestId) {
    historiesByEditor.remove(requestId);
  }
}
