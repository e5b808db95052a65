/*
 * Prefixes an element's content with the number from the theme style for its style type, obtained
 * through formatAndAdvance. When the element has no style type, the number is empty and the result
 * starts with a single space.
 */
package com.zensario.render;

import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.SectionNumber;

import org.apache.commons.lang3.StringUtils;

//构造标题前缀，并且使用系统构建标题文字内容。
public final class ElementTitle
{
	private final ChapterElement element;
	private final Theme theme;

	public ElementTitle(ChapterElement element, Theme theme)
	{
		this.element = element;
		this.theme = theme;
	}

	public String buildElementTitle()
	{
		String number;
		StyleType styleType = element.getStyleType();

		if (styleType == null)
		{
			number = StringUtils.EMPTY;
		}
		else
		{
			SectionNumber sectionNumber = new SectionNumber(theme.getStyleByType(styleType));
			number = sectionNumber.formatAndAdvance();
		}

		return number + " " + element.getContent();
	}
}
