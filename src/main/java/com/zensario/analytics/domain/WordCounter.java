/*
 * Counts how often each word appears in a book's text, for one chapter or for all chapters.
 * countWords skips chapters that have a reference, and skips object elements. It turns each
 * remaining element into text with ElementTextConverter and splits that text into words. addWord
 * tallies them in a TreeMap, so the result is sorted by word.
 */
package com.zensario.analytics.domain;

import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class WordCounter {

  public final Map<String, Integer> countWords(Book book, String targetChapterId) {
    final ElementTextConverter converter = new ElementTextConverter();

    final TreeMap<String, Integer> words = new TreeMap<>();

    for (Chapter chapter : book.getChapters().stream().filter(chapter -> {

      // A chapter with a reference is excluded even when its id is the target.
      if (chapter.hasReference()) {
        return false;
      }

      // if target chapter ID is null or empty, return all chapters.
      return StringUtils.isBlank(targetChapterId) || chapter.getId().equals(targetChapterId);

    }).collect(Collectors.toList())) {

      for (ChapterElement element : chapter.getElements()) {
        if (element.isObject()) {
          // do nothing
        }
        else {
          String text = converter.toText(element);
          if (StringUtils.isNotBlank(text)) {
            int len = text.length();
            StringBuilder buffer = new StringBuilder();

            for (int i = 0; i < len; i++) {
              char c = text.charAt(i);
              // Words are split on DocumentAnalytics' whitespace set only, so other punctuation
              // stays inside the word.
              if (DocumentAnalytics.WHITESPACE_CHARS.contains(c)) {
                if (buffer.length() > 0) {
                  addWord(words, buffer.toString());
                  buffer.setLength(0);
                }
              }
              else {
                buffer.append(c);
              }
            }

            // Text that ends without whitespace still adds its last word.
            if (buffer.length() > 0) {
              addWord(words, buffer.toString());
            }
          }
        }
      }
    }

    return words;
  }

  private static void addWord(Map<String, Integer> words, String word) {
    // Only one trailing period or comma is removed, so 'world.' counts as 'world' and 'etc.,'
    // becomes 'etc.'; any other punctuation stays in the word.
    word = word.replaceFirst("([.,])$", "");
    if (words.containsKey(word)) {
      words.put(word, words.get(word) + 1);
    }
    else {
      words.put(word, 1);
    }
  }
}
