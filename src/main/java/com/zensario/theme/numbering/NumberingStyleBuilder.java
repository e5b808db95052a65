/*
 * Derives the style for a number or bullet from the theme style it decorates, registers it in the
 * theme and returns it. The base style's NUMBERING_ values become the new style's plain color,
 * font family, size and style, and its numbering position, alignment and text indent are carried
 * over. For unordered list bullets, a vertical-align offset in points is also computed from the
 * text and bullet font sizes.
 */
package com.zensario.theme.numbering;

import com.zensario.theme.CssProperty;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;

public final class NumberingStyleBuilder {

  private final Theme theme;

  public NumberingStyleBuilder(Theme theme) {
    this.theme = theme;
  }

  public final Style buildNumberingStyle(StyleType styleType) {
    // Every "_N" in the name is removed; for example, UNORDERED_LIST1_N resolves to
    // UNORDERED_LIST1.
    StyleType baseType = StyleType.valueOf(styleType.toString().replace("_N", ""));
    Style baseStyle = theme.getStyleByType(baseType);
    if (styleType.toString().startsWith("TOC_")) {
      // Set on the base style, so the copy at the end carries 1em into the new style.
      baseStyle.putProperty(PropertyType.NUMBERING_TEXT_INDENT, "1em");
    }
    Style newStyle = new Style(styleType);
    if (styleType == StyleType.UNORDERED_LIST1_N || styleType == StyleType.UNORDERED_LIST2_N || styleType == StyleType.UNORDERED_LIST3_N) {
      PropertyType propertyType = PropertyType.VERTICAL_ALIGN;
      double parentFontSize;
      double numberFontSize;
      CssProperty parentProperty;
      // rem is multiplied by 16 and em by the GENERAL style's font size; other units are used as
      // plain numbers.
      if ((parentProperty = baseStyle.getProperty(PropertyType.FONT_SIZE)) == null) {
        parentFontSize = theme.getStyleByType(StyleType.GENERAL).getDoubleValue(PropertyType.FONT_SIZE);
      }
      else {
        parentFontSize = parentProperty.getDoubleValue();
        if (parentProperty.isRem()) {
          parentFontSize = parentFontSize * 16;
        }
        else if (parentProperty.isEm()) {
          parentFontSize = parentFontSize * theme.getStyleByType(StyleType.GENERAL).getDoubleValue(PropertyType.FONT_SIZE);
        }
      }
      CssProperty fontSizeProperty;
      if ((fontSizeProperty = baseStyle.getProperty(PropertyType.NUMBERING_FONT_SIZE)) == null) {
        numberFontSize = 0d;
      }
      else {
        numberFontSize = fontSizeProperty.getDoubleValue();
        if (fontSizeProperty.isRem()) {
          numberFontSize = numberFontSize * 16;
        }
        else if (fontSizeProperty.isEm()) {
          numberFontSize = numberFontSize * parentFontSize;
        }
        // vertical offset that centres the smaller bullet on the text line
        if ((numberFontSize = (parentFontSize - numberFontSize) / 2) != 0d) {
          numberFontSize = numberFontSize - 1;
        }
      }
      newStyle.addProperty(new CssProperty(propertyType, numberFontSize + "pt"));
    }
    for (PropertyType propertyType : new PropertyType[] {PropertyType.COLOR, PropertyType.FONT_FAMILY, PropertyType.FONT_SIZE, PropertyType.FONT_STYLE}) {
      // The NUMBERING_ counterpart is found by name. When it is set, its value wins; otherwise
      // font size defaults to 1em and the other properties are copied from the base style.
      PropertyType numberingType = PropertyType.valueOf("NUMBERING_" + propertyType);
      if (baseStyle.hasProperty(numberingType)) {
        newStyle.putProperty(propertyType, baseStyle.getProperty(numberingType).getValue());
      }
      else if (propertyType == PropertyType.FONT_SIZE) {
        newStyle.putProperty(PropertyType.FONT_SIZE, "1em");
      }
      else {
        newStyle.addProperty(baseStyle.getProperty(propertyType));
      }
    }
    newStyle.addProperty(baseStyle.getProperty(PropertyType.NUMBERING_POSITION));
    newStyle.addProperty(baseStyle.getProperty(PropertyType.NUMBERING_ALIGNMENT));
    newStyle.addProperty(baseStyle.getProperty(PropertyType.NUMBERING_TEXT_INDENT));
    theme.addStyle(newStyle);
    return newStyle;
  }
}
