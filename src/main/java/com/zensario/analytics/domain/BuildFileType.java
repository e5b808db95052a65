/*
 * Enumerates build file kinds: BOOK, CHAPTER, PUBLISHING, or NONE when there is no build file.
 */
package com.zensario.analytics.domain;

public enum BuildFileType {
  BOOK,
  CHAPTER,
  PUBLISHING,
  NONE
}
