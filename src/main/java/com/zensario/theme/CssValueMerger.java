/*
 * Merges a CSS value into a current one: a blank current counts as none, and a null, none or
 * repeated addition leaves it unchanged, so merge("a", "b") gives "a b" and merge("", "b") gives
 * "b".
 */
package com.zensario.theme;

import org.apache.commons.lang3.StringUtils;

public final class CssValueMerger
{
	public static String merge(String current, String addition)
	{
		String finalValue = current;
		if (StringUtils.isBlank(current))
		{
			finalValue = "none";
		}
		if (addition == null || "none".equals(addition) || addition.equals(current))
		{
			return finalValue;
		}
		if ("none".equals(finalValue))
		{
			return addition;
		}
		else
		{
			return finalValue + " " + addition;
		}
	}
}
