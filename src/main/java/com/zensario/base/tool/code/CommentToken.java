package com.zensario.base.tool.code;

/**
 * CommentToken class. Represent a line of comment. One line ends with either '\n' or EOF. A CommentToken is a single
 * line comment, for example one starting with // or #.
 */
class CommentToken extends Token {
    /**
     * Construct a token starting with a char.
     * @param ch a char
     */
    CommentToken(final char ch) {
        // The token starts with its first char, and the scanner appends the rest of the line.
        super(ch);
    }

    /**
     * Construct a token initialized with a string.
     * @param str A string
     */
    CommentToken(final String str) {
        // This builds the token from a whole string in one step rather than char by char.
        super(str);
    }

    /**
     * Wraps token rendered into HTML with a span tag with style "r_h_comment_span" for the CommentToken.
     * @return span-wrapped token's content
     * @see com.zensario.base.tool.code.Token#toHtml()
     */
    @Override
    final String toHtml() {
        StringBuilder builder = new StringBuilder();
        // The base rendering is wrapped, so comment text keeps whatever escaping Token applies.
        builder.append("<span class=\"r_h_comment_span\">").append(super.toHtml()).append("</span>");
        return builder.toString();
    }

    /**
     * Determines if the given string a keyword.
     * @param key A string. Always single char in this method.
     * @return false. Keyword in string is never checked in CommentToken even the keyword is in a comment line.
     */
    @Override
    final boolean isKeyword(final String key) {
        // Keyword styling is switched off so that words inside comments are not highlighted.
        return false;
    }
}
