/*
 * Turns a chapter element's marked-up text into plain text and, when a ChapterIssues is given,
 * reports problems found on the way. toText reads the text via readText, strips the tags in
 * extractText while keeping index terms and dropping callouts, and passes the result through
 * TextMode.HTML with TRIM. It then removes list markers for list styles. The XmlEscaper and
 * HtmlStructureValidator are used only for the checks done when a reporter is present.
 */
package com.zensario.analytics.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.XmlEscaper;
import com.zensario.theme.StyleType;

import org.apache.commons.lang3.StringUtils;

final class ElementTextConverter {

    private final XmlEscaper markParser;
    private final HtmlStructureValidator structureValidator;

    ElementTextConverter() {
        markParser = new XmlEscaper();
        structureValidator = new HtmlStructureValidator();
    }

    final String toText(
        final ChapterElement element
    ) {
        return toText(element, null);
    }

    final String toText(
        final ChapterElement element,
        final ChapterIssues errorReporter
     ) {
        String text = extractText(element, errorReporter);
        // Null here means blank or tag-only text, and toText returns it unchanged.
        if(text == null) {
            return null;
        }

        text = TextMode.HTML.get(text, TextMode.TRIM);

        return stripListMarkers(text, element.getStyleType());
    }

    /**
     * @param element the element for which we are calling toText
     * @param errorReporter (optional) errorReporter. If passed, the element's text is also
     *                      checked for errors that are otherwise hard to find
     */

    private String extractText(
        final ChapterElement element,
        final ChapterIssues errorReporter
    ) {
        String text = readText(element);

        boolean readingXml = false;
        boolean readingIndexTag = false;
        boolean readingCallout = false;
        boolean whiteSpaceError = false;

        // Blank text is reported as empty content only for elements other than images, tables and
        // objects, and yields null either way.
        if(StringUtils.isBlank(text)) {
            if(errorReporter != null && !element.isImage() && !element.isTable() && !element.isObject()) {
                errorReporter.addEmptyContent(element);

            }
            return null;
        }

        int len = text.length();
        StringBuilder builder = new StringBuilder();
        StringBuilder tag = new StringBuilder();
        StringBuilder word = new StringBuilder();

        // Characters split into tag text, collected in tag from after a '<' up to '>', and word
        // text, collected in word; the '<' and '>' themselves are never kept. Each tag ends the
        // current word, which is appended to builder followed by a space.
        for(int i = 0; i < len; i++) {
            char c;
            if((c = text.charAt(i)) == '<') {
                readingXml = true;
            } else if(readingXml) {
                if(c == '>') {
                    readingXml = false;
                    String within = tag.toString();
                    // The tag is matched as an exact string, so a different attribute order or an
                    // extra attribute makes it an ordinary tag.
                    if("span class=\"mark index\"".equals(within)) {
                        // what we're about to see is an index reference
                        if(word.length() > 0) {
                            // pad with a space from the word before
                            builder.append(word);
                            builder.append(" ");
                            word.setLength(0);
                        }
                        readingIndexTag = true;
                    } else if("span class=\"callout\"".equals(within)) {
                        // what we're about to see is a callout
                        if(word.length() > 0) {
                            // pad with a space from the word before
                            builder.append(word);
                            builder.append(" ");
                            word.setLength(0);
                        }
                        readingCallout = true;
                    } else if(within.startsWith("/")) {
                        // it's a closing tag
                        if(word.length() > 0) {
                            // For "see <span class="mark index">cat:dog</span> here" the result is
                            // "see  cat dog  here": "see " gets an extra space on the opening tag,
                            // the index text splits at the colon into two words, and the final
                            // word is appended untrimmed.
                            if(readingIndexTag) {
                                // drop a trailing "(" or ")" and a trailing {...} block
                                // from the index reference

                                String phrase = word.toString()
                                    .replaceFirst("\\($", "")
                                    .replaceFirst("\\)$", "")
                                    .replaceAll("\\{.*}$", "");

                                // split into substrings where the delimiter
                                // consists of any of the characters : ;
                                String[] arr = phrase.split("[:;]");
                                int subArrLen = arr.length;
                                for(int j = 0; j < subArrLen; j++) {
                                    builder.append(arr[j]);
                                    builder.append(" ");
                                }
                                readingIndexTag = false;

                                // don't forget to clear the buffer
                                word.setLength(0);
                            } else if(readingCallout) {
                                // Callout text is discarded entirely, but a word before the
                                // callout was already flushed on the opening tag.
                                readingCallout = false;
                                // ignore the callout text
                                // clear the buffer
                                word.setLength(0);
                            } else {
                                builder.append(word);
                                builder.append(" ");
                                word.setLength(0);
                            }
                        }
                    } else if(word.length() > 0) {
                        builder.append(word);
                        builder.append(" ");
                        word.setLength(0);
                    }
                    tag.setLength(0);
                    // Every tag, opening or closing, is reported as an inline reference with its
                    // raw text.
                    if(errorReporter != null) {
                        errorReporter.addInlineReference(element, within);
                    }
                } else {
                    tag.append(c);
                }
            } else {
                word.append(c);
                // A space directly before a newline outside tags is flagged only while the
                // VALIDATE_WHITE_SPACE preference is on; i > 0 keeps charAt in range.
                if(Preference.VALIDATE_WHITE_SPACE.isTrue() && c == '\n' && i > 0 && text.charAt(i - 1) == ' ') {
                    whiteSpaceError = true;
                }
            }
        }

        // A last word is appended without a trailing space; if the text ended in a tag, content
        // keeps the trailing space of the last flushed word, and if nothing was flushed at all,
        // null is returned.
        if(word.length() > 0) {
            builder.append(word);
        }
        else if(builder.length() == 0) {
            return null;
        }

        String content = builder.toString();

        if(errorReporter != null) {
            // A non-null remainder from escapeXml is reported as unescaped content; the structure
            // check runs on the raw text with its tags, not on the stripped content.
            StringBuilder remainder = this.markParser.escapeXml(content);
            if(remainder != null) {
                errorReporter.addUnescapedContent(element, content);
            }

            if(!this.structureValidator.isWellFormed(text)) {
                errorReporter.addIllegalHtmlStructure(element);
            }

            if(whiteSpaceError) {
                errorReporter.addUnnecessaryWhiteSpace(element);
            }
        }

        return content;
    }

    // images and tables: omit_caption is set to "false" while getAnyText runs,
    // then the previous value is put back

    private static String readText(
        final ChapterElement element
    ) {
        // The saved value may be null when none was configured, and that null is what gets written
        // back.
        String omitCaption = null;
        if(element.isImage() || element.isTable()) {
            omitCaption = element.getConfigString("omit_caption", null);
            element.setConfig(new Object[]{"omit_caption", "false"});
        }

        String text = element.getAnyText();

        if(element.isImage() || element.isTable()) {
            element.setConfig(new Object[]{"omit_caption", omitCaption});
        }

        return text;
    }

    private static String stripListMarkers(
        final String text,
        final StyleType type
    ) {
        if(StringUtils.isBlank(text)) {
            return text;
        }
        // Only the four list styles are processed; other styles return the text as it is.
        if(type == StyleType.ORDERED_LIST ||
                type == StyleType.UNORDERED_LIST ||
                type == StyleType.DEFINITION_LIST ||
                type == StyleType.CALLOUT_LIST) {
            // Lines are rejoined with single newlines and blank lines are dropped. A line starting
            // with #, * or + loses everything up to its first space, e.g. "* apple\n\n# pear"
            // becomes "apple\npear"; a marker line with no space stays whole.
            String[] split = text.split("\n");
            StringBuilder revBuf = new StringBuilder();
            for(String line : split) {
                if(StringUtils.isBlank(line)) {
                    continue;
                }
                if(line.startsWith("#") || line.startsWith("*") || line.startsWith("+")) {
                    int pos;
                    if((pos = line.indexOf(" ")) != -1) {
                        // skip over first word of the line
                        line = line.substring(pos + 1);
                    }
                }
                if(revBuf.length() > 0) {
                    revBuf.append("\n");
                }
                revBuf.append(line);
            }
            return revBuf.toString();
        } else {
            return text;
        }
    }
}
