package com.zensario.book.editor;

/**
 * Incremental matcher; position -1 means idle, otherwise the index of the last matched pattern
 * char, with all consumed chars held in buffer.
 */
final class TextMatch {

    private char[] pattern;

    private boolean caseSensitive;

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
            // An empty pattern would throw here, so the search must be non-empty.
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
                    return Action.UNMATCHED;
                }
            }
        }
    }



}
