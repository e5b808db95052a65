/*
 * A single-space token whose isKeyword is always false, so it never gets keyword styling.
 */
package com.zensario.base.tool.code;

final class SpaceToken extends Token {

    SpaceToken() {
        super(' ');
    }

    @Override
    final boolean isKeyword(String s) {
        return false;
    }
}
