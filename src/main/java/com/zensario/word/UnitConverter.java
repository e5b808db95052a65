package com.zensario.word;

import org.apache.commons.lang3.StringUtils;

/**
 * CSS lengths (px, pt, in, cm, mm, em) in the units of WordprocessingML drawings: points and
 * EMU (914400 per inch). A bare number counts as pixels at 96 dpi; blank or unreadable gives 0.
 */
public final class UnitConverter {

	private static final float EMU_PER_POINT = 12700f;

	private UnitConverter() {
	}

	public static float toPoints(String length) {
		if (StringUtils.isBlank(length)) {
			return 0f;
		}
		String value = length.trim().toLowerCase();
		String unit = value.replaceAll("^[-+0-9.]+", "");
		String number = value.substring(0, value.length() - unit.length());
		float n;
		try {
			n = Float.parseFloat(number);
		} catch (NumberFormatException e) {
			return 0f;
		}
		switch (unit.trim()) {
			case "pt":
				return n;
			case "in":
				return n * 72f;
			case "cm":
				return n * 72f / 2.54f;
			case "mm":
				return n * 72f / 25.4f;
			case "em":
			case "rem":
				// Relative to a 12 pt font.
				return n * 12f;
			default:
				// px or no unit: 96 pixels make an inch.
				return n * 72f / 96f;
		}
	}

	public static long toEmu(String length) {
		return Math.round(toPoints(length) * EMU_PER_POINT);
	}
}
