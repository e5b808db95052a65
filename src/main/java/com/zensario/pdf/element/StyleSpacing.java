/*
 * Holds indent sizes per style. Heading styles go into a map keyed by outline level and all other
 * styles into a map keyed by style. setIndent picks the current indent from the outline map.
 * applyTheme computes list indents through ListIndentCalculator, which is given this object.
 */
package com.zensario.pdf.element;

import com.zensario.pdf.syntax.interactive.OutlineType;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;

import java.util.HashMap;
import java.util.Map;

public final class StyleSpacing {

  private float indent;
  private final Map<OutlineType, Float> outlineSizes = new HashMap<>();
  private final Map<StyleType, Float> styleSizes = new HashMap<>();

  public final float getIndent() {
    return indent;
  }

  /**
   * A style that was never set reads as 0.
   */
  public final float getSize(final StyleType style) {
    var value = 0f;
    if(styleSizes.containsKey(style)) {
      value = styleSizes.get(style);
    }
    return value;
  }

  public final void setSize(final StyleType style, final float size) {
    // A size of 0 is ignored, so an existing entry can't be reset to 0 through this method.
    if(size == 0) {
      return;
    }

    // Heading sizes never reach the style map, so getSize returns 0 for them; they are read only
    // through setIndent.
    if(style == StyleType.HEADING1) {
      outlineSizes.put(OutlineType.HEADING1, size);
    } else if(style == StyleType.HEADING2) {
      outlineSizes.put(OutlineType.HEADING2, size);
    } else if(style == StyleType.HEADING3) {
      outlineSizes.put(OutlineType.HEADING3, size);
    } else if(style == StyleType.HEADING4) {
      outlineSizes.put(OutlineType.HEADING4, size);
    } else if(style == StyleType.HEADING5) {
      outlineSizes.put(OutlineType.HEADING5, size);
    } else {
      styleSizes.put(style, size);
    }
  }

  public final void applyTheme(final Theme theme) {
    var calculator = new ListIndentCalculator(theme, this);
    calculator.computeIndents(StyleType.ORDERED_LIST);
    calculator.computeIndents(StyleType.UNORDERED_LIST);
  }

  /**
   * A level with no stored size resets the indent to 0 rather than keeping the previous value.
   */
  public final void setIndent(final OutlineType level) {
    if(outlineSizes.containsKey(level)) {
      indent = outlineSizes.get(level);
    } else {
      indent = 0;
    }
  }
}
