/*
 * Holds one run handled by MultiUpdateCommand: both versions of its elements and its neighbour
 * ids, in package-visible fields written directly.
 */
package com.zensario.book.editor.history;

import com.zensario.book.domain.ChapterElement;

import java.util.ArrayList;
import java.util.List;

final class UpdateGroup {
  final List<ChapterElement> undoElements = new ArrayList<>();
  final List<ChapterElement> redoElements = new ArrayList<>();
  String previousId;
  String nextId;

  UpdateGroup() {
  }
}
