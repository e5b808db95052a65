/*
 * Tracks the single rectangle reserved by a floating element so text lines can be shifted or
 * narrowed around it. place records it, the overlap and width queries test points derived from the
 * owning DocumentFlow's pen, and clear or release drop it. DocumentFlow clears it whenever a new
 * root page is taken.
 */
package com.zensario.pdf.component;

import com.zensario.pdf.element.TextLine;

import java.awt.geom.Rectangle2D;
import java.util.List;

public final class FloatArea {
    private final DocumentFlow document;
    private Rectangle2D.Float area;
    private FloatType type;

    public FloatArea(DocumentFlow layout) {
        this.document = layout;
    }

    /**
     * Reserves the area of a floating element, padded by 10 on every side.
     */
    public final void place(FloatType drawContentText, float containerWidth, float xPos, float yPos, float floatWidth, float floatHeight) {
        this.type = drawContentText;
        if (drawContentText == FloatType.LEFT) {
            // Left floats start at xPos; any other type is pushed against the right edge, and y is
            // the lower edge. E.g. RIGHT, width 500, x 50, y 700, float 100x80 gives x 450, y 620,
            // padded to x 440, y 610, 120x100.
            this.area = new Rectangle2D.Float(xPos, yPos - floatHeight, floatWidth, floatHeight);
        }
        else {
            this.area = new Rectangle2D.Float(xPos + containerWidth - floatWidth, yPos - floatHeight, floatWidth, floatHeight);
        }
        this.area.x -= 10.0f;
        this.area.y -= 10.0f;
        this.area.width += 20.0f;
        this.area.height += 20.0f;
    }

    public final boolean isCursorInside() {
        // Only the vertical range is tested: the point sits just inside the left edge at the pen's
        // Y.
        return this.area != null && this.area.contains(this.area.x + 1.0f, this.document.getCurrentY());
    }

    public final boolean isLeft() {
        return this.type == FloatType.LEFT;
    }

    /**
     * The tested point is the pen plus moveX, lowered by the summed ascents of the lines; when it
     * falls inside the area, moveX is reduced by the area width.
     */
    public final float shiftIfOverlaps(List<TextLine> elements, float moveX) {
        float totalHeight = 0.0f;
        for (TextLine element : elements) {
            totalHeight += element.ascentHeight();
        }
        float cursorX = this.document.getCurrentX() + moveX;
        float cursorY = this.document.getCurrentY() - totalHeight;
        return this.area.contains(cursorX, cursorY) ? moveX - this.area.width : moveX;
    }

    public final float getWidth() {
        return this.area.width;
    }

    public final float widthIfInside(List<TextLine> elementsToLayout) {
        float totalHeight = 0.0f;
        for (TextLine element : elementsToLayout) {
            totalHeight += element.ascentHeight();
        }
        // Same test with a 5-point inset; returns the width to give up, or 0.
        float cursorX = this.document.getCurrentX() + 5.0f;
        float cursorY = (this.document.getCurrentY() - totalHeight) - 5.0f;
        return this.area.contains(cursorX, cursorY) ? this.area.width : 0.0f;
    }

    public final void clear() {
        this.area = null;
    }

    /**
     * Moves the cursor below the reserved area if it is still beside it, then clears the area.
     */
    public final void release(float moveX) {
        // The argument is used as the gap left below the area's lower edge.
        if (this.area != null) {
            float cursorY = this.document.getCurrentY();
            float areaY = this.area.y;
            if (areaY < cursorY) {
                this.document.setCurrentY(areaY - moveX);
            }
        }
        this.area = null;
    }
}
