/*
 * Provides two HTML scanners that read the text one character at a time and track tag names
 * without building a DOM. fixNewlines rewrites text so that an open inline tag is closed before
 * each newline and reopened after it. isWellFormed checks that opening and closing tag names nest
 * correctly and ignores attribute syntax. Both scanners use Status as their state.
 */
package com.zensario.analytics.domain;

import com.zensario.book.domain.RichTextConverter;

import java.util.ArrayList;
import java.util.List;

public final class HtmlStructureValidator {

  /**
   * Closes an open inline tag before each line break and reopens it after the line break.
   */
  public static String fixNewlines(String text) {
    // Null text, or text with no newline, needs no splitting and is returned unchanged.
    if (text == null || text.indexOf('\n') == -1) {
      return text;
    }

    final char NEWLINE = '\n';
    final char TAG_OPEN = '<';
    final char TAG_CLOSE = '>';

    Status status = null;
    StringBuilder tagName = new StringBuilder();
    StringBuilder sb = new StringBuilder();

    // Only the name of the most recently opened tag is kept. A '/' while a tag name is being read,
    // as in '</b' or '<br/', clears it, so after '</b>' newlines are copied unchanged.
    for (char c : text.toCharArray()) {

      if (status == Status.TAG_OPENED) {
        if (c == ' ' || c == '>' || c == '/') {
          status = null;

          if (c == '/') {
            tagName.setLength(0);
          }
        }
        else {
          tagName.append(c);
        }
      }
      else if (c == '<') {
        status = Status.TAG_OPENED;
        tagName.setLength(0);
      }

      // Example: '<b>a\nb</b>' becomes '<b>a</b>\n<b>b</b>'. With '<b><i>x\ny' only the innermost
      // tag i is split, and a non-inline tag keeps the plain newline.
      if (c == NEWLINE && tagName.length() > 0) {
        String tagNameString = tagName.toString();

        if (RichTextConverter.isInlineTag(tagNameString)) {
          sb.append("</").append(tagNameString).append(TAG_CLOSE).append('\n');
          sb.append(TAG_OPEN).append(tagNameString).append(TAG_CLOSE);
        }
        else {
          sb.append(c);
        }
      }
      else {
        sb.append(c);
      }
    }

    return sb.toString();
  }

  /**
   * This method basically checks if the given HTML is a well formed or not.
   * The checking is only to check structure of tags. It does not check or validate
   * other contents. such as HTML attribute syntax.
   */
  public static boolean isWellFormed(String html) {
    if (html == null) {
      return false;
    }

    int len = html.length();

    List<String> openTags = new ArrayList<>();

    HtmlStructureState state = new HtmlStructureState();

    // Each tag is read into a fresh HtmlStructureState: the first word after '<' becomes the tag
    // name, and openTags is the stack of tag names not yet closed.
    for (int i = 0; i < len; i++) {

      char c = html.charAt(i);

      Status status;

      // While the state is TEXT_OPENED, characters are skipped until a '<' starts a tag.
      if (state.status == Status.TEXT_OPENED) {
        if (c == '<') {
          state.status = status = Status.TAG_OPENED;
        }
        else {
          status = null;
        }
      }
      else if (state.pendingClose) {
        // Inside a quoted value every character, including '>' and spaces, is buffered until the
        // closing quote, so quoted text cannot end the tag.
        if (c == '"') {
          state.pendingClose = false;

          if (state.buffer.length() > 0 && !state.openTags.isEmpty()) {
            ElementReference ref = state.openTags.get(state.openTags.size() - 1);
            String value = state.buffer.toString();
            state.buffer.setLength(0);
          }
        }
        else {
          state.buffer.append(c);
        }

        status = null;

      }
      else if (c == '>') {
        // If no tag name is set yet, the buffered word becomes the tag name, so '<p>' yields p.
        if (state.buffer.length() > 0) {
          if (state.tagName == null) {
            state.tagName = state.buffer.toString();
          }
          else {
            state.openTags.add(new ElementReference(state.buffer.toString()));
          }

          state.buffer.setLength(0);
        }

        state.status = status = Status.TAG_CLOSED;
      }
      else if (c == ' ') {
        if (state.buffer.length() > 0) {
          if (state.tagName == null) {
            state.tagName = state.buffer.toString();
          }
          else {
            state.openTags.add(new ElementReference(state.buffer.toString()));
          }

          state.buffer.setLength(0);
        }

        status = null;
      }
      else if (c == '"') {
        state.pendingClose = true;

        status = null;
      }
      else if (c == '=') {
        if (state.buffer.length() > 0) {
          state.openTags.add(new ElementReference(state.buffer.toString()));
          state.buffer.setLength(0);
        }

        status = null;
      }
      else {
        state.buffer.append(c);
        status = null;
      }

      // When a tag ends, '/name' must match the innermost open tag, and img or img/ need no close.
      // Any other name, including a self-closed form such as br/, is pushed and must be closed
      // later. For example, '<p></b>' returns false at '</b>'.
      if (status == Status.TAG_CLOSED) {
        String tagName = state.tagName;

        if (tagName == null) {
          return false;
        }

        if (tagName.startsWith("/")) {
          String closingTagName = tagName.substring(1);
          if (openTags.isEmpty()) {
            return false;
          }

          String openedTag = openTags.get(openTags.size() - 1);
          if (!openedTag.equals(closingTagName)) {
            return false;
          }
          else {
            openTags.remove(openTags.size() - 1);
          }
        }
        else if (tagName.equals("img") || tagName.equals("img/")) {
          // do nothing.
          // - single tag does not need to be closed.
        }
        else {
          openTags.add(tagName);
        }

        // The state is replaced so that the tag name and buffer start empty for the next tag.
        state = new HtmlStructureState();
      }
    }

    // Any tag still open at the end of the input makes the HTML not well formed.
    return openTags.isEmpty();
  }
}
