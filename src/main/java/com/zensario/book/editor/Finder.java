/*
 * Searches HTML text character by character while stepping over markup, and either wraps each hit
 * in a find span or replaces it. TextMatch is the state machine: feed takes one char and returns
 * an Action that tells the caller to write the char, keep buffering, write the buffer, or restart
 * the match at that char. highlight and replaceOccurrence share that loop and track whether a tag
 * is open. Both count hits in matchCount: replaceOccurrence zeroes the count first, while
 * highlight adds to it until reset is called.
 */
package com.zensario.book.editor;

import com.zensario.base.tool.text.TextReplacer.ParameterValue;
import com.zensario.book.domain.SearchOption;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class Finder {

    private final TextMatch matcher;
    private final boolean parameterized;
    /**
     * Set by each match in replaceOccurrence, and cleared once the mask is applied to the next
     * character outside a tag.
     */
    private boolean afterMatch;
    private int matchCount;

    /**
     * The full query always comes first; with any-word on, each non-empty space-separated word
     * follows, e.g. "red fox" gives "red fox", "red", "fox". Empty words from doubled spaces are
     * skipped.
     */
    public static List<Finder> createFinders(String query, SearchOption options) {

        List<Finder> finders = new ArrayList<>();

        finders.add(new Finder(query, options.isCaseSensitive()));
        if(options.isAnyWord()) {
            String[] split = query.split(" ");

            for (String string : split) {
                if(!string.isEmpty()) {
                    finders.add(new Finder(string, options.isCaseSensitive()));
                }
            }
        }

        return finders;
    }

    public Finder(String search) {
        this(search, true);
    }

    public Finder(String search, boolean caseSensitive) {
        this(search, caseSensitive, false);
    }

    public Finder(String search, boolean caseSensitive, boolean parameterized) {
        // The search is escaped so that it compares against HTML-escaped text, e.g. "a<b" looks
        // for "a&lt;b".
        this.matcher = new TextMatch(escapeHtml(search), caseSensitive);
        this.parameterized = parameterized;
    }

    private static String escapeHtml(String value) {

        if (value == null) {
            return "";
        }

        // The & is replaced first, because doing it last would turn the & of &lt; into &amp;lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public final int getMatchCount() {
        return this.matchCount;
    }

    public final StringBuilder replaceAll(String html, String replace) {
        return replaceOccurrence(html, replace, -1);
    }

    public final StringBuilder replaceOccurrence(String htmlCompact, String replace,
            int occurrence) {

        // Non-breaking space entities become plain spaces, so a space in the search also matches
        // them, and the output keeps the plain space.
        htmlCompact = htmlCompact.replaceAll("(&nbsp;){1}", " ");

        replace = escapeHtml(replace);

        ParameterValue mask = null;

        if (parameterized) {
            mask = new ParameterValue(replace);
        }

        this.matchCount = 0;

        StringBuilder result = new StringBuilder();

        boolean tagOpen = false;

        for (char c : htmlCompact.toCharArray()) {

            TextMatch.Action action;

            // The tag flag is raised before feeding and lowered after, so both the < and the >
            // count as markup and are never compared.
            if (!tagOpen && c == '<') {
                tagOpen = true;
            }

            action = this.matcher.feed(c, tagOpen);

            switch (action) {
            // occurrence is zero-based and is compared with matchCount before its increment. For
            // example, occurrence 1 replaces only the second hit, other hits are written back from
            // the buffer, and every hit is counted.
            case MATCHED:
                //replace all
                if (occurrence == -1) {
                    result.append(replace);
                } //change nth match
                else if (occurrence == this.matchCount) {
                    result.append(replace);
                } //keep existing
                else {
                    result.append(this.matcher.buffer.toString());
                }

                this.matcher.reset();
                this.matchCount++;
                this.afterMatch = true;

                break;
            case UNMATCHED:
                result.append(this.matcher.buffer.toString());
                this.matcher.reset();
                break;
            case RETRY:
                // feed has already dropped the current char from the buffer, so the rest is
                // written out and a new match starts at this char.
                result.append(this.matcher.buffer.toString());
                // this is require to retry
                this.matcher.startMatch(c);
                break;
            case ADD:
                //don't add signature to tag
                if (mask != null && afterMatch && !tagOpen) {
                    afterMatch = false;

                    // The first character written outside a tag after a match goes through the
                    // mask instead of being appended as it is.
                    result.append(mask.getChar(c));
                    break;
                }

                result.append(c);
                break;
            // IGNORE lands here: the char stays in the buffer and nothing is written yet.
            default:
                break;
            }

            if (tagOpen && c == '>') {
                tagOpen = false;
            }
        }

        // Flushes a partial match left at the end so that no input text is lost.
        result.append(this.matcher.buffer.toString());
        this.matcher.reset();

        return result;
    }

    public final StringBuilder highlight(String html) {

        StringBuilder result = new StringBuilder();

        // Blank input returns an empty result and adds nothing to the count.
        if (!StringUtils.isNotBlank(html)) {
            return result;
        }

        html = html.replaceAll("(&nbsp;){1}", " ");

        boolean tagOpen = false;

        for (char c : html.toCharArray()) {

            TextMatch.Action action;

            if (!tagOpen && c == '<') {
                tagOpen = true;
            }

            action = this.matcher.feed(c, tagOpen);

            switch (action) {
            case MATCHED:

                List<String> openTags = new ArrayList<>();

                List<String> closeTags = new ArrayList<>();

                //collect tags opened and closed inside the match
                int tagPos = this.matcher.buffer.indexOf("<");

                while (tagPos != -1) {

                    StringBuilder tag = new StringBuilder();

                    boolean openTag = true;

                    for (int j = tagPos + 1; j < this.matcher.buffer.length(); j++) {
                        char tagChar = this.matcher.buffer.charAt(j);

                        if (j == tagPos + 1) {
                            // A slash right after < marks a closing tag; the name runs up to the
                            // first space or >, so attributes are left out.
                            openTag = tagChar != '/';
                        }

                        if (tagChar == ' ' || tagChar == '>') {
                            if (openTag) {
                                openTags.add(tag.toString());
                            } else {

                                // substring(1) drops the slash. A closing tag that matches the
                                // last tag opened inside the match pairs with it; otherwise it
                                // closes a tag opened before the match.
                                StringBuilder closeTag = new StringBuilder(tag.substring(1));

                                if (openTags.isEmpty()) {

                                    closeTags.add(closeTag.toString());
                                } else {

                                    String lastOpenTag = openTags.get(openTags.size() - 1);

                                    if (lastOpenTag.contentEquals(closeTag)) {

                                        openTags.remove(openTags.size() - 1);

                                    } else {

                                        closeTags.add(closeTag.toString());
                                    }

                                }
                            }

                            tagPos = this.matcher.buffer.indexOf("<", j + 1);

                            break;
                        }

                        tag.append(tagChar);

                    }
                }

                // E.g. a buffer of ab</b>cd yields </b><span class="find"><b>ab</b>cd</span>,
                // which keeps the span properly nested; reopened tags carry only their names.
                StringBuilder wrapper = new StringBuilder();

                //close all tags
                for (String tag : closeTags) {
                    wrapper.append("</").append(tag).append(">");
                }

                wrapper.append("<span class=\"find\">");

                //reopen equal
                for (String tag : closeTags) {
                    wrapper.append("<").append(tag).append(">");
                }

                wrapper.append(this.matcher.buffer);

                //close new
                for (String tag : openTags) {
                    wrapper.append("</").append(tag).append(">");
                }

                wrapper.append("</span>");

                //reopen all tags
                for (String tag : openTags) {
                    wrapper.append("<").append(tag).append(">");
                }

                result.append(wrapper.toString());

                this.matcher.reset();
                this.matchCount++;

                break;
            case UNMATCHED:
                result.append(this.matcher.buffer.toString());
                this.matcher.reset();
                break;
            case RETRY:
                
                result.append(this.matcher.buffer.toString());
                // this is require to retry
                this.matcher.startMatch(c);
                
                break;
            case ADD:
                result.append(c);
                break;
            default:
                break;
            }

            if (tagOpen && c == '>') {
                tagOpen = false;
            }
        }

        result.append(this.matcher.buffer.toString());
        this.matcher.reset();

        return result;

    }

    /**
     * Needed between texts whose counts must not carry over, as ChapterSearch does for each
     * chapter.
     */
    public final void reset() {
        this.matchCount = 0;
        this.matcher.reset();
    }

    static final class TextMatch {

        /**
         * Lower-cased once when case-insensitive, so feed only lowers the incoming char; the
         * buffer keeps the original chars, so the output keeps its case.
         */
        private char[] pattern;

        private boolean caseSensitive;

        /**
         * -1 means no match is in progress; otherwise it is the index in pattern of the last
         * compared char.
         */
        private int position = -1;

        final StringBuilder buffer = new StringBuilder();

        TextMatch(String search, boolean caseSensitive) {

            if (!caseSensitive) {
                search = search.toLowerCase();
            }

            this.pattern = search.toCharArray();

            this.caseSensitive = caseSensitive;
        }

        public final void reset() {
            this.position = -1;
            this.buffer.setLength(0);
        }

        public final void startMatch(char c) {
            this.position = 0;
            this.buffer.setLength(0);
            this.buffer.append(c);
        }

        /**
         * Feed a char to text matcher.
         * @param c The char.
         * @param tagOpen If true, the char is inside an html tag: it is buffered during a match but never compared.
         * @return The result.
         */
        final Action feed(char c, boolean tagOpen) {
        
            //lower-case unless case sensitive
            char compare = this.caseSensitive ? c : Character.toLowerCase(c);
        
            if (this.position == -1) {
                // A match can only start on a char outside a tag, and a one-char pattern matches
                // at once.
                if (!tagOpen && compare == this.pattern[0]) {
                    this.buffer.append(c);
                    this.position = 0;
                    if (this.pattern.length == 1) {
                        return Action.MATCHED;
                    } else {
                        return Action.IGNORE;
                    }
                } else {
                    return Action.ADD;
                }
            } else {
                this.buffer.append(c);
                // Tag chars inside a match are buffered but not compared, so a match can span
                // markup: "foo" matches fo<b>o.
                if (tagOpen) {
                    return Action.IGNORE;
                } else {
                    this.position++;
                    if (compare == this.pattern[this.position]) {
                        if (this.position == this.pattern.length - 1) {
                            return Action.MATCHED;
                        } else {
                            return Action.IGNORE;
                        }
                    } else if (compare == this.pattern[0]) {
                    
                        //remove last appended char e.g position is 5 and now search is 6 but this is matched since it"s first pos.
                        this.buffer.setLength(this.buffer.length() - 1);
                        return Action.RETRY;
                    } else {
                        // The mismatching char stays in the buffer, so the caller writes it out
                        // with the rest.
                        return Action.UNMATCHED;
                    }
                }
            }
        }

        enum Action {
                /**
                 * IGNORE means keep buffering; ADD means write the char; MATCHED means the buffer
                 * holds a whole match; UNMATCHED means write the buffer; RETRY means write the
                 * buffer and restart at the current char.
                 */
                IGNORE, ADD, MATCHED, UNMATCHED, RETRY
        }
    }
}
