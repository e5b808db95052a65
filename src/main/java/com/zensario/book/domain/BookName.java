package com.zensario.book.domain;

import com.zensario.base.tool.text.TextMode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Book name renders a Book Name from a name pattern, e.g. an exported document name
 * The name pattern is parsed in the following way:
 * <ul>
 *     <li><b>${...}</b> opens a replaced variable, e.g. <b>${title}</b></li>
 *     <li><b>[...]</b> encloses fixed text</li>
 *     <li><b>underline(</b> marks the current segment as underlined</li>
 * </ul>
 */
public final class BookName {

    /**
     * Never blank; a blank template is replaced with "${title}".
     */
    private final String titleTemplate;

    /**
     * After construction these are never null; missing values become empty strings.
     */
    String plainTitle;
    String subtitle;
    String edition;
    String publishingName;
    String author;

    /**
     * @param book Book entity
     */
    public BookName(Book book) {
        this(book, null);
    }

    /**
     * @param book Book entity
     * @param titleTemplate The name pattern
     */
    public BookName(Book book, String titleTemplate) {
        this(book, null, titleTemplate);
    }

    /**
     * @param book Book entity
     * @param publishing Publishing entity
     * @param titleTemplate The name pattern
     */
    public BookName(Book book, Publishing publishing, String titleTemplate) {
        // If no title template provided, then use title plain
        if (StringUtils.isBlank(titleTemplate)) {
            titleTemplate = "${title}";
        }

        this.titleTemplate = titleTemplate;

        // Collect title, subtitle, edition, author and publishing name if exists
        this.plainTitle = book.formatTitle(new TextMode[] { TextMode.PLAIN_TITLE, TextMode.REMOVE_MD });
        if (this.plainTitle == null) {
            this.plainTitle = "";
        }

        this.subtitle = book.getSubtitle();
        if (this.subtitle == null) {
            this.subtitle = "";
        }

        this.edition = book.getEdition();
        if (this.edition == null) {
            this.edition = "";
        }

        this.author = book.getAuthor();
        if (this.author == null) {
            this.author = "";
        }

        // The publishing name is used only for time-tag publishings; otherwise it stays empty.
        if (publishing != null && publishing.isTimeTag()) {
            this.publishingName = publishing.getName();
        }

        if (this.publishingName == null) {
            this.publishingName = "";
        }
    }

    /**
     * Render name
     *
     * @return Rendered title
     */
    public final String render() {
        // The segment stack is a field and is cleared on each call, so render can be repeated.
        // Calls made at the same time would share the stack.
        BookNameSegment rootSegment = new BookNameSegment(this, Type.ROOT);
        segmentStack.clear();
        segmentStack.add(rootSegment);

        // Parse the name pattern
        int n = titleTemplate.length();
        for (int i = 0; i < n; i++) {
            char c = titleTemplate.charAt(i);

            // Handling doller sign ($)
            if (c == '$') {
                // A dollar not followed by '{' is kept as text together with the next character
                if (i + 1 < n) {
                    char p = titleTemplate.charAt(i + 1);
                    if (p == '{') {
                        // Flush current text and open a REPLACE segment as child of the current segment
                        segmentStack.get(0).flushText();
                        BookNameSegment segment = new BookNameSegment(this, Type.REPLACE);
                        segmentStack.get(0).children.add(segment);
                        segmentStack.add(0, segment);
                    } else {
                        segmentStack.get(0).appendChar(c);
                        segmentStack.get(0).appendChar(p);
                    }

                    // Skips the "{" or the character already copied.
                    i++;
                } else {
                    segmentStack.get(0).appendChar(c);
                }
            }
            // Handling close curly bracket (})
            else if (c == '}') {
                // Ending of current variable
                segmentStack.get(0).finishText();
                // Pops whatever is on top without checking its type. Templates must be balanced:
                // an extra closer removes the root, and the next character then fails on an empty
                // list.
                segmentStack.remove(0);
            }
            // Handling open bracket (
            else if (c == '(') {
                // "(" starts underlining only when the current segment's text so far is exactly
                // "underline"; otherwise it is literal.
                if ("underline".contentEquals(segmentStack.get(0).text)) {
                    // Change the type and clear text
                    segmentStack.get(0).type = Type.UNDERLINE;
                    segmentStack.get(0).text.setLength(0);
                } else {
                    segmentStack.get(0).appendChar(c);
                }
            }
            // Handling open squre bracket [
            else if (c == '[') {
                // Flush current text and create a new segment for fix text
                segmentStack.get(0).flushText();
                BookNameSegment segment = new BookNameSegment(this, Type.FIX);
                segmentStack.get(0).children.add(segment);
                segmentStack.add(0, segment);
            }
            // Handling close square bracket ]
            else if (c == ']') {
                // Ending of fix text
                segmentStack.get(0).finishText();
                segmentStack.remove(0);
            }
            // Simple text handling
            else {
                segmentStack.get(0).appendChar(c);
            }
        }

        // Only the root is flushed and finished here; segments still open at the end are not
        // finished.
        rootSegment.flushText();
        rootSegment.finishText();

        // Render out the segment
        return rootSegment.render();
    }

    // Stack of open segments, the current one at index 0
    private final List<BookNameSegment> segmentStack = new ArrayList<>();

    enum Type {
        ROOT,
        PLAIN,
        UNDERLINE,
        REPLACE,
        FIX,
        PREFIX,
        SUFFIX;

        /**
         * Only PREFIX and SUFFIX are affixes.
         */
        final boolean isAffix() {
            return this == PREFIX || this == SUFFIX;
        }
    }
}
