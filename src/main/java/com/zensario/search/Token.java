/*
 * Holds one lower-cased token value; the package-private constructor lets only package code, such
 * as Tokenizer, create tokens.
 */
package com.zensario.search;

public final class Token {

    private final String value;

    //__________________________________________________________________________

    Token (String i) {
        this.value = i.toLowerCase ();
    }

    //__________________________________________________________________________

    public final String getValue () {
        return this.value;
    }

    @Override
    public final String toString () {
        return this.value;
    }
}
