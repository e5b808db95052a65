/*
 * Names the document analytics categories: countable items such as words, references and images,
 * and checks for content problems such as illegal HTML, includes, chapters or config.
 */
package com.zensario.analytics.domain;

public enum DocumentAnalyticsType {
  CHAPTER,
  ELEMENT,
  WORD,
  LETTER,
  REFERENCE,
  INLINE_IMAGE,
  IMAGE,
  UNESCAPED_CONTENT,
  UNNECESSARY_WHITE_SPACE,
  ILLEGAL_HTML_STRUCTURE,
  ILLEGAL_INCLUDE,
  ILLEGAL_CHAPTER,
  EMPTY_CONTENT,
  ILLEGAL_CONFIG
}
