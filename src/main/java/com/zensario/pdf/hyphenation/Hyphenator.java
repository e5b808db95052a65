package com.zensario.pdf.hyphenation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import com.zensario.util.FileOps;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of hyphenation using the Pattern Tree Algorithm
 */
public class Hyphenator {

  /* Pattern trie and exception rules used for lookups */
  private final PatternTrie trie;

  /** Instantiate a Hyphenator based on the built-in English patterns, ukhyphen.tex */
  Hyphenator() {
    // The resource is parsed on each construction; the registry shares a single instance.
    this.trie =
        new HyphenationParser()
            .parse(
                new BufferedReader(
                    new InputStreamReader(
                        FileOps.getResourceStream(Hyphenator.class, "ukhyphen.tex"))));
  }

  /** Instantiate a Hyphenator with a specified set of patterns of a pattern file */
  Hyphenator(File file) {
    this.trie = new HyphenationParser().parseFile(file);
  }

  /**
   * Hyphenate the given string. A matching exception rule takes precedence; otherwise Liang's
   * pattern algorithm as used in T<sub>E</sub>X is applied.
   *
   * @param text A word of any length already broken into token.
   */
  public final HyphenationResult hyphenate(String text) {
    PatternRule rule = trie.findRule(text);
    // An exception rule replaces pattern scoring entirely for any word it matches.
    return rule != null ? rule.hyphenate(text) : new HyphenationResult(text, collectPoints(text));
  }

  /**
   * If a word is url or an initialism, do not hyphenate.
   */
  public static boolean isHyphenatable(String text) {
    // Checks substrings, so any word containing "http" is skipped, and an all-capitals word counts
    // as an initialism.
    return !text.contains("http")
        && !text.contains("ftp:")
        && !text.contains("mailto:")
        && !StringUtils.isAllUpperCase(text);
  }

  final void addException(String word) {
    trie.addRule(word);
  }

  /**
   * Applies matching patterns to the given string and returns a map of hyphenation identifier to
   * {@linkplain HyphenPoint} instances.
   *
   * @param s The string to hyphenate
   */
  private Map<Integer, HyphenPoint> collectPoints(String s) {

    //  Prepare input
    StringBuilder inputWord = new StringBuilder();
    // The dots mark word boundaries so patterns anchored at the start or end can match, as in TeX.
    inputWord.append('.');
    inputWord.append(s);
    inputWord.append('.');

    inputWord = new StringBuilder(inputWord.toString().toLowerCase());

    //  Initialize point array
    Map<Integer, HyphenPoint> points = new HashMap<>();
    int _inputWordLen = inputWord.length();

    //  Slide a window over the input word
    for (int position = 0; position < _inputWordLen; position++) {
      //  Try all possible patterns
      for (int j = position + 1; j <= _inputWordLen; j++) {
        String substr = inputWord.substring(position, j);

        //  Try to identify pattern
        MatchedPattern pattern = trie.findMatch(substr);
        if (pattern == null) {
          continue;
        }

        //  Apply weights and remember the maximum weight for any position
        for (HyphenPoint pt : pattern.getPoints()) {
          int index = position + pt.position;
          if ((!points.containsKey(index)) || (points.get(index).value < pt.value)) {
            points.put(index, pt);
          }
        }
      }
    }

    return points;
  }
}
