/*
 * A marker built with empty text that adds no behavior of its own.
 */
package com.zensario.pdf.component.step;

import com.zensario.pdf.element.token.Marker;

public final class StepNumberDecoration extends Marker {
    public StepNumberDecoration() {
        super("");
    }
}
