/*
 * Computes the values an element is laid out and drawn with: fonts, sizes, spacing, colors,
 * alignment, borders, margins, padding and numbering. Each value is looked up first in the
 * element's own Style, then usually in a parent ComputedStyle, and finally in a document-wide
 * general Style. Most results are cached in fields, using Float.MAX_VALUE, Integer.MAX_VALUE or
 * null as the "not computed yet" marker. Because of this caching, the parent should be set before
 * the first getter is called. The font registry must be set before any method that needs a font or
 * measures text.
 */
package com.zensario.pdf.style;

import com.zensario.ErrorType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.pdf.PdfResourceRegistry;
import com.zensario.pdf.syntax.font.FontNotFoundException;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.theme.Border;
import com.zensario.theme.BorderSide;
import com.zensario.theme.BorderRadius;
import com.zensario.theme.BackgroundRepeat;
import com.zensario.theme.BorderStyleType;
import com.zensario.theme.CssProperty;
import com.zensario.theme.CssValueMerger;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Side;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.UnitConverter;

import java.awt.Color;

import org.apache.commons.lang3.StringUtils;

public class ComputedStyle {

    /**
     * The element's own style, which most getters consult first; generalStyle is the last fallback
     * when neither this style nor the parent chain supplies a value.
     */
    private Style style;
    private Style generalStyle;

    /**
     * Only stored and returned here; no computation in this class reads it.
     */
    private StyleCache layoutContext;

    /**
     * Supplies PdfFont objects to getFont, so it must be non-null before getFont, the metric
     * methods, measureText or getWordSpacing run.
     */
    private PdfResourceRegistry fontRegistry;

    /**
     * Source of inherited values such as font family, font style, size, line height, spacing,
     * colors, line-break flags and text decoration; a null parent makes this element the root of
     * those lookups.
     */
    private ComputedStyle parent;

    // Float.MAX_VALUE / Integer.MAX_VALUE mark values that have not been computed yet.
    private PdfFont font;
    private float fontSize = Float.MAX_VALUE;
    private float lineHeight = Float.MAX_VALUE;
    private float letterSpacing = Float.MAX_VALUE;
    private float wordSpacing = Float.MAX_VALUE;

    private Color color;
    private Color backgroundColor;

    private String textAlign;
    /**
     * Null means not yet computed, as it does for wordBreakEnabled.
     */
    private Boolean hyphenated;
    private Boolean wordBreakEnabled;
    private float textIndent = Float.MAX_VALUE;

    private String textDecoration;

    private float marginTop = Float.MAX_VALUE;
    private float marginRight = Float.MAX_VALUE;
    private float marginBottom = Float.MAX_VALUE;
    private float marginLeft = Float.MAX_VALUE;

    private float paddingTop = Float.MAX_VALUE;
    private float paddingRight = Float.MAX_VALUE;
    private float paddingBottom = Float.MAX_VALUE;
    private float paddingLeft = Float.MAX_VALUE;

    private int thickness = Integer.MAX_VALUE;
    
    private float width = Float.MAX_VALUE;
    private float height = Float.MAX_VALUE;
    
    private float verticalAlign = Float.MAX_VALUE;

    private int columnCount = Integer.MAX_VALUE;
    
    private Border borders;
    
    /**
     * Starts at 0 and only grows through expandNumberingWidth.
     */
    private float numberingWidth;

    /**
     * Leaves style and generalStyle null; the getters that read either field need them non-null.
     */
    public ComputedStyle() {
    }

    public ComputedStyle(Style style, Style generalStyle) {
        // Both styles are required, so the instance fails at construction rather than on a later
        // lookup.
        if (style == null) throw new NullPointerException("style_cannot_be_null");
        if (generalStyle == null) throw new NullPointerException("general_style_cannot_be_null");
        this.style = style;
        this.generalStyle = generalStyle;
    }

    public Style getStyle() {
        return style;
    }

    public Style getGeneralStyle() {
        return generalStyle;
    }

    public StyleCache getLayoutContext() {
        return layoutContext;
    }

    public void setLayoutContext(StyleCache layoutContext) {
        this.layoutContext = layoutContext;
    }

    public PdfResourceRegistry getFontRegistry() {
        return fontRegistry;
    }

    public void setFontRegistry(PdfResourceRegistry fontRegistry) {
        this.fontRegistry = fontRegistry;
    }
    
    public void setParent(ComputedStyle parent) {
        // Rejecting self as parent keeps inherited lookups such as getFontSize calling
        // parent.getFontSize from recursing forever.
        if (this == parent) return; 
        // An overlay is not used as parent itself; the style it wraps is.
        if (parent instanceof StyleOverlay) {
            this.parent = ((StyleOverlay) parent).resolveFontFamily();
        } else {
            this.parent = parent;
        }
    }

    /**
     * Resolves the family and style once and caches the font. If the registry has no such font, it
     * uses NanumGothic with the same style and records an UNAVAILABLE_FONT error in the current
     * NumberingContext. A failure of that fallback lookup is not caught here.
     */
    public PdfFont getFont() {
        if (font == null) {
            final String fontFamily = resolveFontFamily();
            try {
                font = fontRegistry.getFont(fontFamily, getFontStyle());
            } catch (FontNotFoundException e) {
                //Use default Korean font.
                font = fontRegistry.getFont("NanumGothic", getFontStyle());
                // Builds the display name for the error: names ending in "_n" are used raw, and
                // others are translated under "label.". For example, "front_matter_title" becomes
                // the translation of "label.chapter_title".
                String styleName = style.getName();
                if (!styleName.endsWith("_n")) {
                    if (styleName.equals("back_matter_title") || styleName.equals("front_matter_title")) 
                        styleName = "chapter_title";
                    styleName = I18n.translate("label." + styleName);
                }
                NumberingContext.currentContext().addError(ErrorType.UNAVAILABLE_FONT, I18n.translateWithArgs("label.unavailable_font", fontFamily, styleName));
            }
        }

        return font;
    }

    /**
     * The element's own FONT_FAMILY wins. Otherwise, an element with a parent uses the general
     * monospace family for code types, and walks up the parent chain for everything else. The root
     * uses the general heading family for headings and HEADLINE, or the monospace family for code.
     * Any blank result, including a root whose general style has no FONT_FAMILY, throws
     * IllegalStateException.
     */
    private String resolveFontFamily() {
        String fontFamily = null;
        StyleType type = style.getType();
        if (style.hasProperty(PropertyType.FONT_FAMILY)) {
            fontFamily = style.getFontFamily();
        } else if (parent != null) {
            if (type.isCode()) {
                fontFamily = generalStyle.getValueOf(PropertyType.FONT_MONOSPACE_FAMILY);
            } else {
                fontFamily = parent.resolveFontFamily();
            }
        } else if (generalStyle.hasProperty(PropertyType.FONT_FAMILY)) {
            if (type.isCode()) {
                fontFamily = generalStyle.getValueOf(PropertyType.FONT_MONOSPACE_FAMILY);
            } else if (type.isHeading() || type == StyleType.HEADLINE) {
                fontFamily = generalStyle.getValueOf(PropertyType.FONT_HEADING_FAMILY);
            }
            // Body types, and heading or code types whose specific family is unset, end up with
            // the general FONT_FAMILY.
            if (fontFamily == null) fontFamily = generalStyle.getValueOf(PropertyType.FONT_FAMILY);
        }
        if (StringUtils.isBlank(fontFamily)) throw new IllegalStateException("font_family_cannot_be_empty(" + type + ")");
        return fontFamily;
    }

    //<editor-fold defaultstate="collapsed" desc="==========================[ BODY ]================================">
    /**
     * Computes the font style of this element by combining its font-style
     * with the parent's font style.
     *
     * @return the computed font style, or null for a normal style.
     */
    public String getFontStyle() {
        // Not cached, so each call walks the whole parent chain.
        String fontStyle = style.getStringValue(PropertyType.FONT_STYLE);
        String parentStyle = parent == null ? null : parent.getFontStyle();
        String ownStyle = fontStyle;

        if (parentStyle != null) {
            // A blank or "inherit" value takes the parent's style unchanged.
            if (StringUtils.isBlank(fontStyle) || "inherit".equals(fontStyle)) {
                fontStyle = parentStyle;
            } else {
                // Bold and italic accumulate instead of overriding. With parent "bold", own
                // "italic" gives "bold_italic" and own "normal" gives "bold". A child therefore
                // cannot switch off a style its parent has.
                if (!parentStyle.equals(ownStyle) && !ownStyle.equals("bold_italic")) {
                    if (parentStyle.equals("bold_italic")) {
                        fontStyle = "bold_italic";
                    } else if (parentStyle.equals("bold")) {
                        fontStyle = "italic".equals(fontStyle) ? "bold_italic" : "bold";
                    } else if (parentStyle.equals("italic")) {
                        fontStyle = "bold".equals(fontStyle) ? "bold_italic" : "italic";
                    }
                }
            }
        }
        // "normal" is reported as null. A blank own value with no parent is returned as it is.
        return "normal".equals(fontStyle) ? null : fontStyle;
    }

    /**
     * A rem size is multiplied by 16, and an em size by the default size, which is the parent's
     * size if there is one. For example, 1.2em under a parent of 10 gives 12. A root with no
     * FONT_SIZE anywhere falls back to 10.
     */
    public float getFontSize() {
        if (fontSize != Float.MAX_VALUE) return fontSize;

        if (style.hasProperty(PropertyType.FONT_SIZE)) {
            float size;

            CssProperty property = style.getProperty(PropertyType.FONT_SIZE);

            size = (float) property.getDoubleValue();
            if (property.isRem()) {
                fontSize = size * 16;
            } else if (property.isEm()) {
                fontSize = size * getDefaultFontSize();
            } else {
                fontSize = size;
            }
        } else {
            fontSize = getDefaultFontSize();
        }

        return fontSize;
    }

    /**
     * Own value first, then the parent's computed line height, then the general style. Em values
     * here are relative to this element's own font size.
     */
    public float getLineHeight() {
        if (lineHeight != Float.MAX_VALUE) return lineHeight;

        if (style.hasProperty(PropertyType.LINE_HEIGHT)) {
            lineHeight = resolveLength(PropertyType.LINE_HEIGHT);
        } else if (parent != null) {
            lineHeight = parent.getLineHeight();
        } else {
            lineHeight = computeLength(generalStyle.getProperty(PropertyType.LINE_HEIGHT));
        }

        // Line height never drops below the font size. A 0.8em line height at size 12 gives 9.6,
        // which is raised to 12; a missing general value (0) also ends up as the font size.
        lineHeight = Math.max(getFontSize(), lineHeight);

        return lineHeight;
    }

    public final boolean hasLetterSpacing() {
        return getLetterSpacing() != 0;
    }

    /**
     * Uses the raw number without rem or em conversion. A parent is used only when the parent's
     * own style sets the property; otherwise the general value applies, even if a grandparent set
     * one.
     */
    public float getLetterSpacing() {
        if (letterSpacing == Float.MAX_VALUE) {
            if (style.hasProperty(PropertyType.LETTER_SPACING)) {
                letterSpacing = (float) style.getDoubleValue(PropertyType.LETTER_SPACING);
            } else if (parent != null && parent.style.hasProperty(PropertyType.LETTER_SPACING)) {
                letterSpacing = parent.getLetterSpacing();
            } else {
                letterSpacing = generalStyle.getFloatValue(PropertyType.LETTER_SPACING);
            }
        }
        return letterSpacing;
    }

    /**
     * The cached value excludes letter spacing: it is the configured spacing plus the width of one
     * space in this font. The parent branch subtracts the parent's letter spacing, because
     * parent.getWordSpacing added it. For example, spacing 1, space width 2.5 and letter spacing
     * 0.5 store 3.5 and return 4.0.
     */
    public float getWordSpacing() {
        if (wordSpacing == Float.MAX_VALUE) {
            if (style.hasProperty(PropertyType.WORD_SPACING)) {
                wordSpacing = style.getFloatValue(PropertyType.WORD_SPACING) + measureText(" ");
            } else if (parent != null && parent.style.hasProperty(PropertyType.WORD_SPACING)) {
                wordSpacing = parent.getWordSpacing() - parent.getLetterSpacing();
            } else {
                wordSpacing = generalStyle.getFloatValue(PropertyType.WORD_SPACING) + measureText(" ");
            }
        }
        return wordSpacing + getLetterSpacing();
    }

    /**
     * Font metrics are in thousandths of the font size: an ascent of 800 at size 12 gives 9.6. The
     * descent and line gap methods below scale the same way.
     */
    public final float getAscent() {
        return getFont().getAscent() * .001f * getFontSize();
    }

    public final float getDescent() {
        return getFont().getDescent() * .001f * getFontSize();
    }

    public final float getLineGap() {
        return getFont().getLeading() * .001f * getFontSize();
    }

    /**
     * Adds letter spacing once per gap between characters. "abc" with spacing 0.5 gains 1.0. The
     * length counts UTF-16 units.
     */
    public final float measureText(String str) {
        PdfFont font = getFont();
        float width = font.getStringWidth(str, getFontSize());
        if (str.length() > 1) width += (str.length() - 1) * getLetterSpacing();
        return width;
    }

    /**
     * Unlike measureText, this leaves out letter spacing.
     */
    public final float getCharWidth(char c) {
        return getFont().getCharWidth(c, getFontSize());
    }

    /**
     * The base for em font sizes: the parent's computed size, else the general FONT_SIZE, else 10.
     */
    private float getDefaultFontSize() {
        if (parent != null) return parent.getFontSize();
        if (generalStyle.hasProperty(PropertyType.FONT_SIZE)) {
            return (float) generalStyle.getDoubleValue(PropertyType.FONT_SIZE);
        } else {
            return 10;
        }
    }

    public Color getColor() {
        // Falls back to black, so getColor never returns null.
        if (color == null) color = resolveColor(PropertyType.COLOR, Color.BLACK);
        return color;
    }

    public Color getBackgroundColor() {
        // Null is both the "not computed" marker and the "no background" result, so an element
        // without any background is resolved again on every call.
        if (backgroundColor == null) backgroundColor = resolveColor(PropertyType.BACKGROUND_COLOR, null);
        return backgroundColor;
    }
    
    public String getBackgroundImage() {
        return style.getStringValue(PropertyType.BACKGROUND_IMAGE);
    }

    /**
     * Strips letters, then splits on single spaces and takes the first number: "10px 20px" becomes
     * "10 20", giving 10. A blank value gives 0. A value with no digits left makes
     * Float.parseFloat throw NumberFormatException.
     */
    public float getBackgroundPositionX() {
        String backgroundPosition = style.getStringValue(PropertyType.BACKGROUND_POSITION);
        if (StringUtils.isBlank(backgroundPosition)) return 0;
        backgroundPosition = backgroundPosition.replaceAll("[a-z|A-Z]", "");
        String[] positions = backgroundPosition.split(" ");
        if (positions.length > 0) return Float.parseFloat(positions[0]);
        return 0;
    }

    public float getBackgroundPositionY() {
        String backgroundPosition = style.getStringValue(PropertyType.BACKGROUND_POSITION);
        if (StringUtils.isBlank(backgroundPosition)) return 0;
        backgroundPosition = backgroundPosition.replaceAll("[a-z|A-Z]", "");
        String[] positions = backgroundPosition.split(" ");
        // Uses the second number when there is one; a single value such as "15px" is used for both
        // X and Y.
        if (positions.length > 1) return Float.parseFloat(positions[1]);
        if (positions.length > 0) return Float.parseFloat(positions[0]);
        return 0;
    }
    
    public BackgroundRepeat getBackgroundRepeat() {
        String backgroundRepeat = style.getStringValue(PropertyType.BACKGROUND_REPEAT);
        if (StringUtils.isBlank(backgroundRepeat)) return BackgroundRepeat.NO_REPEAT;
        // A blank value means NO_REPEAT. Otherwise the uppercased value must name a
        // BackgroundRepeat constant, or valueOf throws IllegalArgumentException.
        return BackgroundRepeat.valueOf(backgroundRepeat.toUpperCase());
    }
    
    /**
     * Looks in the own style, then the parent's computed color, then the general style, then the
     * default. The parent's getColor never returns null, so the general COLOR is reached only by a
     * root element. A background color can still fall through to the general style at any depth.
     */
    private Color resolveColor(PropertyType type, Color defaultValue) {
        Color color = style.getColor(type);
        if (color == null && parent != null) {
            if (type == PropertyType.COLOR) {
                color = parent.getColor();
            } else if (type == PropertyType.BACKGROUND_COLOR) {
                color = parent.getBackgroundColor();
            }
        }
        if (color == null) color = generalStyle.getColor(type);
        return color == null ? defaultValue : color;
    }

    /**
     * Not inherited from the parent: an unset or "inherit" value goes straight to the general
     * style, and then defaults to "left".
     */
    public String getTextAlign() {
        if (textAlign == null) {
            if (style.hasProperty(PropertyType.TEXT_ALIGN)) {
                textAlign = style.getStringValue(PropertyType.TEXT_ALIGN);
            }
            if (textAlign == null || "inherit".equals(textAlign)) {
                textAlign = generalStyle.getStringOrDefault(PropertyType.TEXT_ALIGN, "left");
            }
        }
        return textAlign;
    }

    public float getTextIndent() {
        if (textIndent == Float.MAX_VALUE) {
            String textAlign = getTextAlign();

            // Indent applies only to left and justify alignment; center, right or any other value
            // gives 0.
            if (textAlign.equals("left") || textAlign.equals("justify")) {
                textIndent = resolveLength(PropertyType.TEXT_INDENT);
            } else {
                textIndent = 0;
            }
        }
        return textIndent;
    }

    /**
     * Every element with a parent takes the root's value, so only the root's LINE_BREAK counts.
     * Breaking is disabled only by "word_break_disabled"; an unset value leaves it enabled.
     */
    public boolean isWordBreakEnabled() {
        if (wordBreakEnabled == null) {
            if (parent != null) {
                wordBreakEnabled = parent.isWordBreakEnabled();
            } else {
                String lineBreak = style.getStringValue(PropertyType.LINE_BREAK);
                if ("inherit".equals(lineBreak) && generalStyle != null) lineBreak = generalStyle.getStringValue(PropertyType.LINE_BREAK);
                wordBreakEnabled = !"word_break_disabled".equals(lineBreak);
            }
        }
        return wordBreakEnabled;
    }

    /**
     * As with word breaking, only the root decides. Hyphenation needs "hyphens", either its own or
     * through "inherit" from the general style, together with the root's text align being
     * "justify". Everything else ends as false.
     */
    public boolean isHyphenated() {
        if (hyphenated == null) {
            if (parent != null) {
                hyphenated = parent.isHyphenated();
            } else {
                String lineBreak = style.getStringValue(PropertyType.LINE_BREAK);
                if ("inherit".equals(lineBreak)) {
                    if (generalStyle != null
                            && "hyphens".equals(generalStyle.getStringValue(PropertyType.LINE_BREAK))
                            && "justify".equals(getTextAlign()))
                        hyphenated = true;
                } else if ("hyphens".equals(lineBreak) && "justify".equals(getTextAlign())) {
                    hyphenated = true;
                }
            }

            if (hyphenated == null) hyphenated = false;
        }
        return hyphenated;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="==========================[ TEXT DECORATION ]================================">
    public boolean hasTextDecoration() {
        // The own value is merged with the parent's merged decoration, so decorations accumulate
        // down the chain.
        return !"none".equals(getTextDecoration());
    }

    public boolean hasUnderline() {
        // Decorations are matched by substring, so one merged value can report several decorations
        // at once.
        return getTextDecoration().contains("underline");
    }

    public boolean hasOverline() {
        return getTextDecoration().contains("overline");
    }

    public boolean hasLineThrough() {
        return getTextDecoration().contains("line_through");
    }

    private String getTextDecoration() {
        if (textDecoration == null) {
            textDecoration = CssValueMerger.merge(style.getStringValue(PropertyType.TEXT_DECORATION), parent == null ? null : parent.getTextDecoration());
        }
        return textDecoration;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="==========================[ MARGIN & PADDING ]================================">
    public Border getBorders() {
        // Returns the shared Border.EMPTY when the element sets no background color or image, no
        // border style and no nonzero radius. Otherwise it builds a new Border. A side is added
        // only when its style is set and the resulting BorderSide reports itself visible.
        if (borders == null) {
            Border borders = Border.EMPTY;

            Style style = this.style;
            Color background = style.getColor(PropertyType.BACKGROUND_COLOR);
            CssProperty backgroundImg = style.getProperty(PropertyType.BACKGROUND_IMAGE);
            CssProperty borderTopStyle = style.getProperty(PropertyType.BORDER_TOP_STYLE);
            CssProperty borderRightStyle = style.getProperty(PropertyType.BORDER_RIGHT_STYLE);
            CssProperty borderBottomStyle = style.getProperty(PropertyType.BORDER_BOTTOM_STYLE);
            CssProperty borderLeftStyle = style.getProperty(PropertyType.BORDER_LEFT_STYLE);
            float borderRadiusTopLeft = style.getFloatValue(PropertyType.BORDER_TOP_LEFT_RADIUS);
            float borderRadiusTopRight = style.getFloatValue(PropertyType.BORDER_TOP_RIGHT_RADIUS);
            float borderRadiusBottomRight = style.getFloatValue(PropertyType.BORDER_BOTTOM_RIGHT_RADIUS);
            float borderRadiusBottomLeft = style.getFloatValue(PropertyType.BORDER_BOTTOM_LEFT_RADIUS);

            if (background != null || backgroundImg != null || borderTopStyle != null
                    || borderRightStyle != null || borderBottomStyle != null || borderLeftStyle != null
                    || borderRadiusTopLeft != 0 || borderRadiusTopRight != 0
                    || borderRadiusBottomRight != 0 || borderRadiusBottomLeft != 0) {
                borders = new Border();

                if (background != null) borders.setColors(background);

                BorderSide topBorder;
                if (borderTopStyle != null
                        && (topBorder = new BorderSide(style.getColor(PropertyType.BORDER_TOP_COLOR),
                        style.getIntValue(PropertyType.BORDER_TOP_WIDTH),
                        BorderStyleType.valueOf(borderTopStyle.getUpperCaseValue()),
                        Side.TOP)).isVisible()) borders.setTop(topBorder);
                
                BorderSide rightBorder;
                if (borderRightStyle != null
                        && (rightBorder = new BorderSide(style.getColor(PropertyType.BORDER_RIGHT_COLOR),
                        style.getIntValue(PropertyType.BORDER_RIGHT_WIDTH),
                        BorderStyleType.valueOf(borderRightStyle.getUpperCaseValue()),
                        Side.RIGHT)).isVisible()) borders.setRight(rightBorder);
                
                BorderSide bottomBorder;
                if (borderBottomStyle != null
                        && (bottomBorder = new BorderSide(style.getColor(PropertyType.BORDER_BOTTOM_COLOR),
                        style.getIntValue(PropertyType.BORDER_BOTTOM_WIDTH),
                        BorderStyleType.valueOf(borderBottomStyle.getUpperCaseValue()),
                        Side.BOTTOM)).isVisible()) borders.setBottom(bottomBorder);
                
                BorderSide leftBorder;
                if (borderLeftStyle != null
                        && (leftBorder = new BorderSide(style.getColor(PropertyType.BORDER_LEFT_COLOR),
                        style.getIntValue(PropertyType.BORDER_LEFT_WIDTH),
                        BorderStyleType.valueOf(borderLeftStyle.getUpperCaseValue()),
                        Side.LEFT)).isVisible()) borders.setLeft(leftBorder);
                
                borders.setRadius(new BorderRadius(borderRadiusTopLeft, borderRadiusTopRight,
                                borderRadiusBottomRight, borderRadiusBottomLeft));
            }
            this.borders = borders;
            // The radii are set again through resolveLength, so rem and em radii become absolute
            // lengths; these replace the raw values set above.
            if (borders != Border.EMPTY)
                borders.setRadius(new BorderRadius(resolveLength(PropertyType.BORDER_TOP_LEFT_RADIUS),
                                resolveLength(PropertyType.BORDER_TOP_RIGHT_RADIUS),
                                resolveLength(PropertyType.BORDER_BOTTOM_RIGHT_RADIUS),
                                resolveLength(PropertyType.BORDER_BOTTOM_LEFT_RADIUS)));
        }
        return borders;
    }

    /**
     * Gets the width of the margin above this element, or 0 if the element
     * has no margin-top.
     *
     * @return the margin width.
     */
    public float getMarginTop() {
        // Lengths come from resolveLength, so an unset margin is 0 and em margins scale with this
        // element's font size.
        if (marginTop == Float.MAX_VALUE) marginTop = resolveLength(PropertyType.MARGIN_TOP);
        return marginTop;
    }

    public float getMarginRight() {
        if (marginRight == Float.MAX_VALUE) marginRight = resolveLength(PropertyType.MARGIN_RIGHT);
        return marginRight;
    }

    public float getMarginBottom() {
        if (marginBottom == Float.MAX_VALUE) marginBottom = resolveLength(PropertyType.MARGIN_BOTTOM);
        return marginBottom;
    }

    public float getMarginLeft() {
        if (marginLeft == Float.MAX_VALUE) marginLeft = resolveLength(PropertyType.MARGIN_LEFT);
        return marginLeft;
    }

    public float getPaddingTop() {
        if (paddingTop == Float.MAX_VALUE) {
            paddingTop = resolveLength(PropertyType.PADDING_TOP);
            Border borders;
            BorderSide topBorder;
            // Padding includes that side's border width, so content is offset past both. For
            // example, padding-top 4 with a visible top border of width 1 gives 5.
            if ((borders = getBorders()) != Border.EMPTY && (topBorder = borders.getTop()) != null) {
                paddingTop += topBorder.getWidth();
            }
        }
        return paddingTop;
    }

    public float getPaddingRight() {
        if (paddingRight == Float.MAX_VALUE) {
            paddingRight = resolveLength(PropertyType.PADDING_RIGHT);
            Border borders;
            BorderSide rightBorder;
            if ((borders = getBorders()) != Border.EMPTY && (rightBorder = borders.getRight()) != null) {
                paddingRight += rightBorder.getWidth();
            }
        }
        return paddingRight;
    }

    public float getPaddingBottom() {
        if (paddingBottom == Float.MAX_VALUE) {
            paddingBottom = resolveLength(PropertyType.PADDING_BOTTOM);
            Border borders;
            BorderSide bottomBorder;
            if ((borders = getBorders()) != Border.EMPTY && (bottomBorder = borders.getBottom()) != null) {
                paddingBottom += bottomBorder.getWidth();
            }
        }
        return paddingBottom;
    }

    public float getPaddingLeft() {
        if (paddingLeft == Float.MAX_VALUE) {
            paddingLeft = resolveLength(PropertyType.PADDING_LEFT);
            Border borders;
            BorderSide leftBorder;
            if ((borders = getBorders()) != Border.EMPTY && (leftBorder = borders.getLeft()) != null) {
                paddingLeft += leftBorder.getWidth();
            }
        }
        return paddingLeft;
    }
    //</editor-fold>
    
    public float getWidth() {
        if (width == Float.MAX_VALUE) {
            // The width is read as an int and divided by 100, so 50 becomes 0.5.
            width = style.getIntValue(PropertyType.WIDTH);
            width /= 100;
        }
        return width;
    }
    
    public float getHeight() {
        if (height == Float.MAX_VALUE) {
            // An unset height resolves to 0.
            height = resolveLength(PropertyType.HEIGHT);
        }
        return height;
    }
    
    public BorderSide getBorder() {
        // A rule line drawn in the text color. Only the thickness is cached here, and the color is
        // cached by getColor.
        Color color = getColor();
        if (thickness == Integer.MAX_VALUE) thickness = style.getIntValue(PropertyType.THICKNESS);
        return new BorderSide(color, thickness);
    }
    
    public int getColumnCount() {
        if (columnCount == Integer.MAX_VALUE) columnCount = style.getIntValue(PropertyType.COLUMN_COUNT);
        return columnCount;
    }
    
    public String getSeparator() {
        // The default is a comma followed by two spaces.
        return style.getStringOrDefault(PropertyType.SEPARATOR, ",  ");
    }
    
    public String getLabel() {
        return style.getStringValue(PropertyType.LABEL);
    }
    
    public boolean isNumberingOutside() {
        // Only the exact value "outside" counts; anything else, including unset, means inside.
        return "outside".equals(style.getStringValue(PropertyType.NUMBERING_POSITION));
    }
    
    public boolean isNumbered() {
        return true;
    }
    
    public float getNumberingTextIndent() {
        // Not cached. An em value scales with this element's own font size.
        return resolveLength(PropertyType.NUMBERING_TEXT_INDENT);
    }
    
    public float getNumberingWidth() {
        return numberingWidth;
    }
    
    public void expandNumberingWidth(float numberingWidth) {
        // Keeps the largest width passed so far: expanding by 12 and then 8 leaves 12.
        this.numberingWidth = Math.max(this.numberingWidth, numberingWidth);
    }
    
    public String getNumberingFormat() {
        return this.style.getNumberingFormat();
    }
    
    public String getListStyleType() {
        return this.style.getStringValue(PropertyType.LIST_STYLE_TYPE);
    }
    
    public boolean hasVerticalAlign() {
        return getVerticalAlign() != 0;
    }
    
    /**
     * A blank value gives 0, "sub" gives -5, and "sup" or "super" gives 5. Anything else is parsed
     * by UnitConverter.parseLength.
     */
    public float getVerticalAlign() {
        if (verticalAlign == Float.MAX_VALUE) {
            String verticalAlignValue = style.getStringValue(PropertyType.VERTICAL_ALIGN);
            if (StringUtils.isBlank(verticalAlignValue)) {
                verticalAlign = 0f;
            } else {
                if ("sub".equals(verticalAlignValue)) {
                    verticalAlign = -5f;
                } else if ("sup".equals(verticalAlignValue) || "super".equals(verticalAlignValue)) {
                    verticalAlign = 5f;
                } else {
                    verticalAlign = UnitConverter.parseLength(verticalAlignValue);
                }
            }
        }
        return verticalAlign;
    }
    
    private float resolveLength(PropertyType propertyType) {
        return computeLength(style.getProperty(propertyType));
    }

    /**
     * A missing property gives 0, rem multiplies by 16, and em multiplies by this element's own
     * font size; 1.5em at size 12 gives 18. getFontSize never calls this method, so em lengths
     * cannot recurse into themselves.
     */
    private float computeLength(CssProperty property) {
        double value = 0;
        if (property != null) {
            value = property.getDoubleValue();
            if (property.isRem()) {
                value *= 16;
            } else if (property.isEm()) {
                value *= getFontSize();
            }
        }
        return (float) value;
    }
}
