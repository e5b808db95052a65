/*
 * Paints a style border around a rectangle. An optional fill in the border colour comes first,
 * then each enabled side as a line along the matching edge, using that side's own width, dash
 * style and colour. The caller's stroke is put back at the end, but the colour is left as set by
 * the last fill or side.
 */
package com.zensario.pdf.preview;

import com.zensario.theme.BorderSide;
import com.zensario.theme.BorderStyleType;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public final class BorderPainter {
    public final void drawBorders(final Graphics2D g2d, final Rectangle2D.Float re, final com.zensario.theme.Border border) {
        Line2D.Float line;
        Stroke stroke;
        BorderSide borderObj;

        stroke = g2d.getStroke();
        // background
        if (border.hasColors()) {
            g2d.setColor(border.getColor());
            // The fill is painted before the side lines so the lines stay visible on top of it.
            g2d.fill(re);
        }
        if (border.hasTop()) {
            line = new Line2D.Float(re.x, re.y, re.x + re.width, re.y);
            borderObj = border.getTop();
            g2d.setStroke(toStroke(borderObj));
            g2d.setColor(borderObj.getColor());
            g2d.draw(line);
        }
        if (border.hasRight()) {
            line = new Line2D.Float(re.x + re.width, re.y, re.x + re.width, re.y + re.height);
            borderObj = border.getRight();
            g2d.setStroke(toStroke(borderObj));
            g2d.setColor(borderObj.getColor());
            g2d.draw(line);
        }
        if (border.hasBottom()) {
            line = new Line2D.Float(re.x, re.y + re.height, re.x + re.width, re.y + re.height);
            borderObj = border.getBottom();
            g2d.setStroke(toStroke(borderObj));
            g2d.setColor(borderObj.getColor());
            g2d.draw(line);
        }
        if (border.hasLeft()) {
            line = new Line2D.Float(re.x, re.y, re.x, re.y + re.height);
            borderObj = border.getLeft();
            g2d.setStroke(toStroke(borderObj));
            g2d.setColor(borderObj.getColor());
            g2d.draw(line);
        }
        g2d.setStroke(stroke);
    }

    private static Stroke toStroke(final BorderSide border) {
        // Widths below one, such as 0.5 or 0, are raised to 1 so every enabled side shows.
        final float lineWidth = Math.max(1, border.getWidth());

        if (border.getBorderStyle() == BorderStyleType.DASHED) {
            // A single dash entry means equal on and off lengths: 10 on and 10 off for dashed, 2
            // on and 2 off for dotted. Any other style gives a solid line.
            return new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10.0f, new float[] { 10 }, 0.0f);
        } else if (border.getBorderStyle() == BorderStyleType.DOTTED) {
            return new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 2.0f, new float[] { 2 }, 0.0f);
        } else {
            return new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        }
    }
}
