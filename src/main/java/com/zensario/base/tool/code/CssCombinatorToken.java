package com.zensario.base.tool.code;

/**
 * Represent an Css combinator. For example, '&', '+'.
 */
final class CssCombinatorToken extends Token {
    /**
     * Construct a token starting with a char.
     * @param ch a char
     */
    CssCombinatorToken(final char ch) {
        // This holds '&' or '+' plus any following chars up to a space.
        super(ch);
    }

    /**
     * Always return false.
     */
    @Override
    boolean isKeyword(final String key) {
        // Combinators are never keyword-styled.
        return false;
    }
}
