/*
 * Builds one :root rule carrying the CSS variables of a base and an accent color scheme, prefixed
 * "color" and "accent-color". The white and blue schemes stand in for null arguments.
 */
package com.zensario.css;

import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorScheme;
import com.zensario.color.ColorType;

public final class RootCss {
	private final ColorScheme baseColor;
	private final ColorScheme accentColor;
	public RootCss(ColorScheme baseColor, ColorScheme accentColor) {
		this.baseColor = baseColor == null ? ColorRegistry.getScheme(ColorType.WHITE) : baseColor;
		this.accentColor = accentColor == null ? ColorRegistry.getScheme(ColorType.BLUE) : accentColor;
	}
	
	public final String toRootCss() {
		StringBuilder css = new StringBuilder();
		css.append(":root{");
		css.append(baseColor.toCssVariables("color"));
		css.append(accentColor.toCssVariables("accent-color"));
		css.append("}");
		return css.toString();
	}

}
