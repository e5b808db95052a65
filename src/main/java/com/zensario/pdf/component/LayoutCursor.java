/*
 * Holds a lower limit for layout, built from a fixed origin plus a settable position and an
 * accumulated offset, and answers whether a Y value lies past it or how far it is from it.
 */
package com.zensario.pdf.component;

import com.zensario.pdf.syntax.document.Page;

public final class LayoutCursor {
    private final float origin;
    private float offset;
    private float position;

    public LayoutCursor(float origin) {
        this.origin = origin;
    }

    public final void setPosition(float value) {
        this.position = value;
    }

    public final float relativeTo(float absoluteY) {
        return absoluteY - getTop();
    }

    public final boolean hasPassed(float y) {
        return getTop() > y;
    }

    /**
     * Compares against the page's own anchor value when non-zero, otherwise the cursor's top; the
     * position overflows when strictly below that anchor.
     */
    public final boolean overflows(Page fitPage, float offsetY) {
        float anchorY = 0.0f;
        if (fitPage != null) {
            anchorY = fitPage.getFootnoteTop();
        }
        if (anchorY == 0.0f) {
            anchorY = getTop();
        }
        return anchorY > offsetY;
    }

    private float getTop() {
        float yPosition = this.origin;
        // The position counts only once the offset is positive: origin 50, position 10, offset 20
        // gives 80, while offset 0 gives 50 whatever the position.
        if (this.offset > 0.0f) {
            yPosition += getBottom();
        }
        return yPosition;
    }

    public final float getBottom() {
        return this.position + this.offset;
    }

    public final void shift(float amount) {
        this.offset += amount;
    }
}
