package com.zensario.base.tool.code;

/**
 * BlockCommentToken class. Represent a block of comment lines. The token only ends after the comment ends with "*&#47;".
 */
final class BlockCommentToken extends CommentToken {
    /**
     * Construct a token starting with a char.
     * @param ch a char
     */
    BlockCommentToken(final char ch) {
        super(ch);
    }
}
