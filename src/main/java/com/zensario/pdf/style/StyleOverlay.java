/*
 * Layers a map of per-property overrides over a wrapped ComputedStyle, so a caller can change a
 * few text properties for one piece of content without altering the wrapped style. Each
 * overridable getter first checks whether the map holds that property's key and returns the stored
 * value; otherwise it asks the wrapped style. Every other getter delegates directly. The layout
 * context, font registry, parent and numbering-width setters change the wrapped style itself, so
 * anything else holding that style sees those changes.
 */
package com.zensario.pdf.style;

import com.zensario.pdf.PdfResourceRegistry;
import com.zensario.pdf.syntax.font.PdfFont;
import com.zensario.pdf.syntax.font.simple.StandardType1FontType;
import com.zensario.theme.Border;
import com.zensario.theme.BorderSide;
import com.zensario.theme.BackgroundRepeat;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.util.UnitConverter;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Allows partial overrides of parent style.
 * 
 */
public final class StyleOverlay extends ComputedStyle {

	// fields

	/**
	 * Parent computed style.
	 */
	private final ComputedStyle base;

	/**
	 * Override attributes.
	 */
	private final Map<PropertyType, Object> overrides = new HashMap<>();

	// constructors

	/**
	 * Initializes root StyleOverlay.
	 */
	public StyleOverlay() {
		// The root overlay builds its own wrapped style from two normal-type Style objects, one
		// carrying a 2em line height and one carrying the Times Roman font family name.
		Style lineHeightStyle = new Style(StyleType.NORMAL);
		lineHeightStyle.putProperty(PropertyType.LINE_HEIGHT, "2em");

		Style fontStyle = new Style(StyleType.NORMAL);
		fontStyle.putProperty(PropertyType.FONT_FAMILY,
				StandardType1FontType.TIMES_ROMAN.getName());
		// Because base is final and set only here or in the other constructor, an overlay is bound
		// to one wrapped style for its whole life.
		base = new ComputedStyle(lineHeightStyle, fontStyle);
	}

	public StyleOverlay(final ComputedStyle c) {
		// The given style is held as is, so later changes made through it and through this overlay
		// affect the same object.
		base = c;
	}

	// methods

	/**
	 * Returns the parent computed style.
	 */
	public final ComputedStyle resolveFontFamily() {
		// Gives callers the wrapped style itself, which carries none of this overlay's overrides.
		return base;
	}

	/**
	 * @see ComputedStyle#getStyle()
	 */
	@Override
	public final Style getStyle() {
		return base.getStyle();
	}

	/**
	 * @see ComputedStyle#getGeneralStyle()
	 */
	@Override
	public final Style getGeneralStyle() {
		return base.getGeneralStyle();
	}

	/**
	 * @see ComputedStyle#getLayoutContext()
	 */
	@Override
	public final StyleCache getLayoutContext() {
		return base.getLayoutContext();
	}

	/**
	 * @see ComputedStyle#setLayoutContext(StyleCache)
	 */
	@Override
	public final void setLayoutContext(final StyleCache layoutContext) {
		// Writes through to the wrapped style, so the new context also applies to every other
		// holder of that style.
		base.setLayoutContext(layoutContext);
	}

	/**
	 * @see ComputedStyle#getFontRegistry()
	 */
	@Override
	public final PdfResourceRegistry getFontRegistry() {
		return base.getFontRegistry();
	}

	/**
	 * @see ComputedStyle#setFontRegistry(PdfResourceRegistry)
	 */
	@Override
	public final void setFontRegistry(final PdfResourceRegistry fontRegistry) {
		// A null registry is ignored, and the wrapped style keeps whatever registry it already
		// had.
		if (fontRegistry != null) {
			base.setFontRegistry(fontRegistry);
		}
	}

	/**
	 * @see ComputedStyle#setParent(ComputedStyle)
	 */
	@Override
	public final void setParent(final ComputedStyle parentStyle) {
		// When the parent is another overlay, only its wrapped style becomes the parent, so that
		// overlay's own overrides do not reach the wrapped style through this link.
		if (parentStyle instanceof StyleOverlay) {
			base.setParent(((StyleOverlay) parentStyle).base);
		}
		else {
			base.setParent(parentStyle);
		}
	}

	/**
	 * @see ComputedStyle#getFont()
	 */
	@Override
	public final PdfFont getFont() {
		// Presence of the key, not its value, decides the result: after setFontFamily(null) this
		// returns null instead of falling back to the wrapped style's font.
		if (overrides.containsKey(PropertyType.FONT_FAMILY)) {
			return (PdfFont) overrides.get(PropertyType.FONT_FAMILY);
		}
		return base.getFont();
	}

	/**
	 * Overrides the font.
	 */
	public final void setFontFamily(final PdfFont font) {
		// Replaces any earlier font override, since the map holds one value per property.
		overrides.put(PropertyType.FONT_FAMILY, font);
	}

	/**
	 * @see ComputedStyle#getFontSize()
	 */
	@Override
	public final float getFontSize() {
		if (overrides.containsKey(PropertyType.FONT_SIZE)) {
			// The stored value is a boxed Float put by setFontSize, and the cast unboxes it back
			// to a float.
			return (Float) overrides.get(PropertyType.FONT_SIZE);
		}
		return base.getFontSize();
	}

	/**
	 * Overrides the font size.
	 */
	public final void setFontSize(final float size) {
		// The float is autoboxed to Float here, which is the type every float getter in this class
		// casts back to.
		overrides.put(PropertyType.FONT_SIZE, size);
	}

	/**
	 * @see ComputedStyle#getFontStyle()
	 */
	@Override
	public final String getFontStyle() {
		return base.getFontStyle();
	}

	/**
	 * @see ComputedStyle#getLineHeight()
	 */
	@Override
	public final float getLineHeight() {

		if (overrides.containsKey(PropertyType.LINE_HEIGHT)) {
			// For example, after setLineHeight(14f) this returns 14 whatever the wrapped style's
			// line height, which may be the 2em set up by the root constructor.
			return (Float) overrides.get(PropertyType.LINE_HEIGHT);
		}

		return base.getLineHeight();
	}

	/**
	 * Overrides the line height.
	 */
	public final void setLineHeight(final float lineHeight) {
		overrides.put(PropertyType.LINE_HEIGHT, lineHeight);
	}

	/**
	 * @see ComputedStyle#getLetterSpacing()
	 */
	@Override
	public final float getLetterSpacing() {

		// Letter spacing uses the same key-presence lookup, so an override of 0 still hides a
		// non-zero value in the wrapped style.
		if (overrides.containsKey(PropertyType.LETTER_SPACING)) {
			return (Float) overrides.get(PropertyType.LETTER_SPACING);
		}

		return base.getLetterSpacing();
	}

	/**
	 * Overrides the letter spacing.
	 */
	public final void setLetterSpacing(final float f) {
		overrides.put(PropertyType.LETTER_SPACING, f);
	}

	/**
	 * @see ComputedStyle#getWordSpacing()
	 */
	@Override
	public final float getWordSpacing() {
		if (overrides.containsKey(PropertyType.WORD_SPACING)) {
			return (Float) overrides.get(PropertyType.WORD_SPACING);
		}

		return base.getWordSpacing();
	}

	/**
	 * Overrides the word spacing.
	 */
	public final void setWordSpacing(final float f) {
		/*
		 * The stored value is the extra spacing plus the width of a space.
		 */
		overrides.put(PropertyType.WORD_SPACING, (f + measureText(" ")));
	}

	/**
	 * @see ComputedStyle#getColor()
	 */
	@Override
	public final Color getColor() {
		// As with the font, a null color override is returned as null rather than falling back to
		// the wrapped style.
		if (overrides.containsKey(PropertyType.COLOR)) {
			return (Color) overrides.get(PropertyType.COLOR);
		}

		return base.getColor();
	}

	/**
	 * Overrides the text color.
	 */
	public final void setColor(final Color color) {
		overrides.put(PropertyType.COLOR, color);
	}

	/**
	 * @see ComputedStyle#getBackgroundColor()
	 */
	@Override
	public final Color getBackgroundColor() {
		// The overlay has no setter for the background color, so this check depends only on what
		// the overrides map holds.
		if (overrides.containsKey(PropertyType.BACKGROUND_COLOR)) {
			return (Color) overrides.get(PropertyType.BACKGROUND_COLOR);
		}

		return base.getBackgroundColor();
	}

	/**
	 * @see ComputedStyle#getBackgroundImage()
	 */
	@Override
	public final String getBackgroundImage() {
		return base.getBackgroundImage();
	}

	/**
	 * @see ComputedStyle#getBackgroundPositionX()
	 */
	@Override
	public final float getBackgroundPositionX() {
		return base.getBackgroundPositionX();
	}

	/**
	 * @see ComputedStyle#getBackgroundPositionY()
	 */
	@Override
	public final float getBackgroundPositionY() {
		return base.getBackgroundPositionY();
	}

	/**
	 * @see ComputedStyle#getBackgroundRepeat()
	 */
	@Override
	public final BackgroundRepeat getBackgroundRepeat() {
		return base.getBackgroundRepeat();
	}

	/**
	 * @see ComputedStyle#getTextAlign()
	 */
	@Override
	public final String getTextAlign() {
		// Any string stored by setTextAlign is returned unchanged; the overlay does not check it
		// against known alignments.
		if (overrides.containsKey(PropertyType.TEXT_ALIGN)) {
			return (String) overrides.get(PropertyType.TEXT_ALIGN);
		}

		return base.getTextAlign();
	}

	/**
	 * Overrides the text alignment.
	 */
	public final void setTextAlign(final String textAlign) {
		overrides.put(PropertyType.TEXT_ALIGN, textAlign);
	}

	/**
	 * @see ComputedStyle#getTextIndent()
	 */
	@Override
	public final float getTextIndent() {
		if (overrides.containsKey(PropertyType.TEXT_INDENT)) {
			return (Float) overrides.get(PropertyType.TEXT_INDENT);
		}

		return base.getTextIndent();
	}

	/**
	 * Overrides the text indent.
	 */
	public final void setTextIndent(final float textIndent) {
		/*
		 * The given value replaces the indent of the base style.
		 */
		overrides.put(PropertyType.TEXT_INDENT, textIndent);
	}

	/**
	 * @see ComputedStyle#isWordBreakEnabled()
	 */
	@Override
	public final boolean isWordBreakEnabled() {
		// Only the key's presence is tested: any LINE_BREAK override turns word breaking off,
		// whatever value it holds.
		if (overrides.containsKey(PropertyType.LINE_BREAK)) {
			return false;
		}

		return base.isWordBreakEnabled();
	}

	/**
	 * @see ComputedStyle#isHyphenated()
	 */
	@Override
	public final boolean isHyphenated() {
		// A HYPHENS override is expected to be a Boolean, which is unboxed here.
		if (overrides.containsKey(PropertyType.HYPHENS)) {
			return (Boolean) overrides.get(PropertyType.HYPHENS);
		}

		return base.isHyphenated();
	}

	/**
	 * @see ComputedStyle#hasTextDecoration()
	 */
	@Override
	public final boolean hasTextDecoration() {

		if (overrides.containsKey(PropertyType.TEXT_DECORATION)) {
			// An override of exactly "none" gives false, and any other stored value gives true,
			// including a null value, because "none".equals(null) is false.
			if (!"none".equals((String) overrides.get(PropertyType.TEXT_DECORATION))) {
				return true;
			}

			return false;
		}

		return base.hasTextDecoration();
	}

	/**
	 * @see ComputedStyle#hasUnderline()
	 */
	@Override
	public final boolean hasUnderline() {

		if (overrides.containsKey(PropertyType.TEXT_DECORATION)) {
			final String decoration = (String) overrides
					.get(PropertyType.TEXT_DECORATION);
			// The test is a plain substring match, so a value such as "underline overline" makes
			// both this method and hasOverline return true.
			return decoration.contains("underline");
		}

		return base.hasUnderline();
	}

	/**
	 * @see ComputedStyle#hasOverline()
	 */
	@Override
	public final boolean hasOverline() {
		if (overrides.containsKey(PropertyType.TEXT_DECORATION)) {
			final String decoration = (String) overrides
					.get(PropertyType.TEXT_DECORATION);
			// The match is case-sensitive, so "OVERLINE" does not count.
			return decoration.contains("overline");
		}

		return base.hasOverline();
	}

	/**
	 * @see ComputedStyle#hasLineThrough()
	 */
	@Override
	public final boolean hasLineThrough() {
		if (overrides.containsKey(PropertyType.TEXT_DECORATION)) {
			final String decoration = (String) overrides
					.get(PropertyType.TEXT_DECORATION);
			return decoration.contains("line_through");
		}

		return base.hasLineThrough();
	}

	/**
	 * @see ComputedStyle#getBorders()
	 */
	@Override
	public final Border getBorders() {
		return base.getBorders();
	}

	/**
	 * @see ComputedStyle#getMarginTop()
	 */
	@Override
	public final float getMarginTop() {
		return base.getMarginTop();
	}

	/**
	 * @see ComputedStyle#getMarginRight()
	 */
	@Override
	public final float getMarginRight() {
		// Only the left margin has a setter in this overlay, so this override applies only when
		// the map already holds a right-margin value.
		if (overrides.containsKey(PropertyType.MARGIN_RIGHT)) {
			return (Float) overrides.get(PropertyType.MARGIN_RIGHT);
		}

		return base.getMarginRight();
	}

	/**
	 * @see ComputedStyle#getMarginBottom()
	 */
	@Override
	public final float getMarginBottom() {
		return base.getMarginBottom();
	}

	/**
	 * @see ComputedStyle#getMarginLeft()
	 */
	@Override
	public final float getMarginLeft() {

		if (overrides.containsKey(PropertyType.MARGIN_LEFT)) {
			return (Float) overrides.get(PropertyType.MARGIN_LEFT);
		}

		return base.getMarginLeft();
	}

	/**
	 * Overrides the left margin.
	 */
	public final void setMarginLeft(final float marginLeft) {
		// The override replaces the wrapped style's left margin outright; it is not added to it.
		overrides.put(PropertyType.MARGIN_LEFT, marginLeft);
	}

	/**
	 * @see ComputedStyle#getPaddingTop()
	 */
	@Override
	public final float getPaddingTop() {
		return base.getPaddingTop();
	}

	/**
	 * @see ComputedStyle#getPaddingRight()
	 */
	@Override
	public final float getPaddingRight() {
		return base.getPaddingRight();
	}

	/**
	 * @see ComputedStyle#getPaddingBottom()
	 */
	@Override
	public final float getPaddingBottom() {
		return base.getPaddingBottom();
	}

	/**
	 * @see ComputedStyle#getPaddingLeft()
	 */
	@Override
	public final float getPaddingLeft() {
		return base.getPaddingLeft();
	}

	/**
	 * @see ComputedStyle#getWidth()
	 */
	@Override
	public final float getWidth() {
		return base.getWidth();
	}

	/**
	 * @see ComputedStyle#getHeight()
	 */
	@Override
	public final float getHeight() {
		return base.getHeight();
	}

	/**
	 * @see ComputedStyle#getBorder()
	 */
	@Override
	public final BorderSide getBorder() {
		return base.getBorder();
	}

	/**
	 * @see ComputedStyle#getColumnCount()
	 */
	@Override
	public final int getColumnCount() {
		return base.getColumnCount();
	}

	/**
	 * @see ComputedStyle#getSeparator()
	 */
	@Override
	public final String getSeparator() {
		return base.getSeparator();
	}

	/**
	 * @see ComputedStyle#getLabel()
	 */
	@Override
	public final String getLabel() {
		return base.getLabel();
	}

	/**
	 * @see ComputedStyle#isNumberingOutside()
	 */
	@Override
	public final boolean isNumberingOutside() {

		// A NUMBERING_POSITION override is expected to be a Boolean, where true means outside.
		if (overrides.containsKey(PropertyType.NUMBERING_POSITION)) {
			return (Boolean) overrides.get(PropertyType.NUMBERING_POSITION);
		}

		return base.isNumberingOutside();
	}

	/**
	 * @see ComputedStyle#isNumbered()
	 */
	@Override
	public final boolean isNumbered() {

		if (overrides.containsKey(PropertyType.NUMBERING_ALIGNMENT)) {
			return (Boolean) overrides.get(PropertyType.NUMBERING_ALIGNMENT);
		}

		return base.isNumbered();
	}

	/**
	 * @see ComputedStyle#getNumberingTextIndent()
	 */
	@Override
	public final float getNumberingTextIndent() {
		return base.getNumberingTextIndent();
	}

	/**
	 * @see ComputedStyle#getNumberingWidth()
	 */
	@Override
	public final float getNumberingWidth() {
		return base.getNumberingWidth();
	}

	/**
	 * @see ComputedStyle#expandNumberingWidth(float)
	 */
	@Override
	public final void expandNumberingWidth(final float width) {
		// The wrapped style's numbering width is changed directly, so the new width is seen by
		// every overlay that wraps the same style.
		base.expandNumberingWidth(width);
	}

	/**
	 * @see ComputedStyle#getListStyleType()
	 */
	@Override
	public final String getListStyleType() {
		return base.getListStyleType();
	}

	/**
	 * @see ComputedStyle#getNumberingFormat()
	 */
	@Override
	public final String getNumberingFormat() {
		return base.getNumberingFormat();
	}

	/**
	 * @see ComputedStyle#hasVerticalAlign()
	 */
	@Override
	public final boolean hasVerticalAlign() {

		// An override counts even when it holds a blank string, in which case getVerticalAlign
		// returns 0.
		if (overrides.containsKey(PropertyType.VERTICAL_ALIGN)) {
			return true;
		}

		if (base.hasVerticalAlign()) {
			return true;
		}

		return false;
	}

	/**
	 * Overrides the vertical alignment.
	 */
	public final void setVerticalAlign(final String trim) {
		// The string is kept as given and is parsed only when getVerticalAlign is called, so an
		// unparsable value shows up there and not here.
		overrides.put(PropertyType.VERTICAL_ALIGN, trim);
	}

	/**
	 * @see ComputedStyle#getVerticalAlign()
	 */
	@Override
	public final float getVerticalAlign() {

		if (overrides.containsKey(PropertyType.VERTICAL_ALIGN)) {

			final String vAlign = (String) overrides
					.get(PropertyType.VERTICAL_ALIGN);

			// StringUtils.isBlank treats null, "" and whitespace-only strings alike, so each of
			// these gives no shift.
			if (StringUtils.isBlank(vAlign)) {
				return 0.0f;
			}

			// The keywords are fixed shifts: "sub" gives -5, while "sup" or "super" gives +5. The
			// comparison is case-sensitive, so "SUB" is handed to the length parser instead.
			if ("sub".equals(vAlign)) {
				return -5f;
			}
			else if ("sup".equals(vAlign)
					|| "super".equals(vAlign)) {
				return +5f;
			}

			// Any value that is not a keyword, such as a length string, is converted by
			// UnitConverter.parseLength.
			return UnitConverter.parseLength(vAlign);
		}

		// With no override, the wrapped style's vertical alignment is returned unchanged.
		return base.getVerticalAlign();
	}
}
