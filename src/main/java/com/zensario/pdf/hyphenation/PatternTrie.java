package com.zensario.pdf.hyphenation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.CharUtils;

/**
 * Patterns are collected in a TrieNode tree, then packed into a flat int array by build().
 * findMatch must only run after build.
 */
final class PatternTrie {

  private TrieNode root;
  private int[] states;
  private final List<PatternRule> rules;
  private final StringTable strings;

  PatternTrie() {
    super();
    rules = new ArrayList<>();
    root = new TrieNode();
    strings = new StringTable();
  }

  final MatchedPattern findMatch(String s) {
    int state = 0;
    int len = s.length();
    for (int i = 0; i < len; i++) {
      state = lookup(state, s.charAt(i));
      if (state == -1) return null;
      if (i == len - 1) {
        // Slot +3 holds the string index; 0 means no pattern ends here.
        String digits = strings.lookup(states[state + 3]);
        if (digits == null) return null;
        return new MatchedPattern(s, digits);
      }
    }
    return null;
  }

  final void build() {
    // Four ints per node, plus one block for the root.
    int nodeCount = root.countNodes() + 1;
    states = new int[nodeCount * 4];
    root.pack(states, 0, 4, strings);
    root = null;
  }

  final PatternRule findRule(String text) {
    for (PatternRule r : rules) {
      if (r.matches(text)) return r;
    }
    return null;
  }

  /** Find the slot of the child of the given state holding the given character, or -1. */
  private int lookup(int state, char value) {
    int idx = states[state + 1];
    // Children are contiguous 4-int blocks, from the first-child slot up to and including the last
    // child's block.
    int max = states[state + 2] + 1;
    for (int i = idx; i < max; i += 4)
      if (states[i] == value) {
        return i;
      }
    return -1;
  }

  final void addPattern(String pattern) {
    // We separate letters from their digits, appending the digit 0 (zero)
    // for letters which do not originally include a digit.
    StringBuilder letters = new StringBuilder();
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // Digits sit between letters. A digit never follows the same letter twice, so both strings
      // keep aligned slots.
      if (CharUtils.isAsciiNumeric(c)) {
        digits.append(c);
      }
      else {
        letters.append(c);
        digits.append('0');
      }
    }
    // iterate to the position of our letters, adding nodes along the way
    // such that we create a path to our last letter
    TrieNode node = root;
    for (int i = 0; i < letters.length(); i++) {
      char c = letters.charAt(i);
      // this is the last letter in our pattern, so we set its value to
      // the digit string we were keeping track of
      if (i == letters.length() - 1) {
        node.setValue(c, strings.intern(digits.toString()));
      }
      else {
        node = node.child(c);
      }
    }
  }

  final void addRule(String exception) {
    rules.add(new PatternRule(exception));
  }
}
