package com.zensario.html.layout;

/**
 * A holder for a name-value pair.
 */
final class NameValue {

    final String name;
    final String value;

    /**
     * Both fields are final, and no null check is made on either.
     */
    NameValue( String name, String value) {

        this.name = name;
        this.value = value;
    }
}
