/*
 * Sort directions whose fragments start with a space, so they can be appended right after a column
 * name.
 */
package com.zensario.model;

public enum SortType {
    ASC(" ASC"),
    DESC(" DESC");

    private final String character;

    private SortType(String ch) {
        character = ch;
    }

    public final String getCharacter() {
        return character;
    }

}
