/*
 * Produces a chapter title prefixed by the number from the theme style for parts, main chapters or
 * appendices; other chapters get no number. buildHtmlTitle joins number and title with no
 * separator and skips chapters excluded from numbering. buildNumberedTitle calls formatAndAdvance,
 * numbers every typed chapter regardless of exclusion, and puts a space between number and title.
 */
package com.zensario.render;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Chapter;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.SectionNumber;

import org.apache.commons.lang3.StringUtils;

//章节标题
//标题前面有编号，编号的样式与主题相匹配
public final class ChapterTitle
{
	private final Chapter chapter;
	private final Theme theme;
	private final boolean withSubtitle;

	public ChapterTitle(Chapter chapter, Theme theme, boolean withSubtitle)
	{
		this.chapter = chapter;
		this.theme = theme;
		// the argument is ignored, subtitles are never appended
		this.withSubtitle = false;
	}

	public String buildHtmlTitle()
	{
		String number = StringUtils.EMPTY;
		StyleType styleType = resolveStyleType();

		// Back matter and other untyped chapters resolve to null and get an empty prefix.
		if (styleType != null
			&& !chapter.isExcludedFromNumbering())
		{
			SectionNumber sectionNumber
				= new SectionNumber(theme.getStyleByType(styleType));
			number = sectionNumber.formatNumber();
		}

		String title = chapter.resolveTitle(TextMode.PLAIN_TITLE,
			TextMode.HTML_MD);
		String titleHtml = number + title;

		if (withSubtitle)
		{
			String subtitle = chapter.resolveSubtitle(TextMode.HTML);

			if (StringUtils.isNotBlank(subtitle))
			{
				titleHtml = titleHtml + "<small class=\"r_chapter_subtitle\">"
						+ subtitle + "</small>";
			}
		}

		return titleHtml;
	}

	public String buildNumberedTitle()
	{
		String number;

		StyleType styleType = resolveStyleType();

		// The excluded-from-numbering flag is not checked here, and an untyped chapter still gets
		// a leading space before its title.
		if (styleType == null)
		{
			number = StringUtils.EMPTY;
		}
		else
		{
			SectionNumber sectionNumber = new SectionNumber(theme.getStyleByType(styleType));
			number = sectionNumber.formatAndAdvance();
		}

		return number + " " + chapter.resolveTitle(TextMode.PLAIN_TITLE,
			TextMode.HTML_MD);
	}

	private StyleType resolveStyleType()
	{
		// Checked in order, so a chapter flagged as both part and main is numbered as a part.
		if (chapter.isPart())
		{
			return StyleType.PART_TITLE;
		}
		else if (chapter.isMain())
		{
			return StyleType.CHAPTER_TITLE;
		}
		else if (chapter.isAppendix())
		{
			return StyleType.APPENDIX_TITLE;
		}
		else
		{
			return null;
		}
	}
}
