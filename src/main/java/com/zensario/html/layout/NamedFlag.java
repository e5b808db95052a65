package com.zensario.html.layout;

/**
 * A holder for a named boolean flag.
 */
final class NamedFlag {

    final String name;
    final String value;
    final boolean enabled;

    /**
     * All fields are final, so a flag cannot change after construction.
     */
    NamedFlag( String name, String value, boolean enabled ) {

        this.name = name;
        this.value = value;
        this.enabled = enabled;
    }
}
