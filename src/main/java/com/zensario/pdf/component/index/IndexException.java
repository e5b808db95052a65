/*
 * A marker token whose text names an index entry; IndexRenderer.addEntry files that text against a
 * destination.
 */
package com.zensario.pdf.component.index;

import com.zensario.pdf.element.token.Marker;

public final class IndexException extends Marker {

    public IndexException(final String text) {
        super(text);
    }
}
