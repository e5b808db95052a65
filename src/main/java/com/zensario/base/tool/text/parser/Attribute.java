/*
 * Holds one name/value pair of a tag, given whole or built character by character through feed
 * while a tag's text is scanned, and renders it as name="value".
 */
package com.zensario.base.tool.text.parser;

public final class Attribute {
    private String name;
    private String value;
    private boolean seenEquals;
    private boolean valueStarted;
    private char quote;
    
    public Attribute() {
    }
    
    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    /**
     * Returns true once the value's terminator arrives, so the caller starts a new attribute.
     * Spaces before '=' are dropped; after it, a quote becomes the terminator, otherwise a space
     * does. Example: feeding w=10 and a space gives name w, value 10, and true on the space.
     */
    public final boolean feed(char c) {
        if (name == null) {
            name = Character.toString(c);
        } else if (!seenEquals && c == '=') {
            seenEquals = true;
        } else if (seenEquals) {
            if (!valueStarted) {
                if (c == '\'' || c == '"') {
                    quote = c;
                    valueStarted = true;
                } else if (c != ' ') {
                    value = Character.toString(c);
                    quote = ' ';
                    valueStarted = true;
                }
            } else if (c == quote) {
                return true;
            } else if (value == null) {
                value = Character.toString(c);
            } else {
                value = value + c;
            }
        } else if (c != ' ') {
            name = name + c;
        }
        return false;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
    
    @Override
    public final String toString() {
        if (value == null) {
            value = "";
        }
        return name + "=\"" + value + "\"";
    }
}
