package com.zensario;

/**
 * The kind of message a message page shows (its icon and colour in the front end).
 */
public enum MessageType {
    /**
     * Chooses only how a message page looks; it is separate from the ErrorType codes.
     */
    INFO,
    ERROR
}
