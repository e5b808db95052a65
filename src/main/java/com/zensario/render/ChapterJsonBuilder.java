/*
 * Assembles the reader JSON for one chapter: ids, language, type, titles, author, edit time,
 * labels, rendered elements, footnotes, and links to its part and to the previous and next
 * chapters. toJson runs a book export, then walks the book's chapters in order up to the target.
 * The walk replays numbering and breadcrumb state, so the target's title and element numbers
 * reflect every chapter before it. The fields partChapter, previousChapter and nextChapter are
 * filled by that walk and read afterwards when the JSON is built.
 */
package com.zensario.render;

import com.zensario.api.domain.LabelManager;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.breadcrumb.Breadcrumb;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ElementHtmlExporter;
import com.zensario.book.html.FootnotePanel;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.BookExporter;
import com.zensario.theme.numbering.NumberingContext;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public final class ChapterJsonBuilder
{
	private final BookHolder holder;
	/**
	 * Part enclosing the target. It is cleared when the walk passes a top-level main chapter, an
	 * appendix or back matter, or when the target is itself a part.
	 */
	private Chapter partChapter;
	private final Chapter chapter;
	private Chapter previousChapter;
	private Chapter nextChapter;
	/**
	 * Breadcrumb entered with each chapter that precedes the target.
	 */
	private final Breadcrumb renderer;

	public ChapterJsonBuilder(BookHolder holder, Chapter chapter)
	{
		this.holder = holder;
		this.chapter = chapter;
		renderer = new Breadcrumb(holder.getBook());
	}

	@SneakyThrows
	public JsonObject toJson()
	{
		Theme theme = holder.getTheme();

		// The exporter stays open for the whole method, and the numbering context is fetched only
		// after export() has run.
		try (BookExporter exporter = new BookExporter(holder, (byte) 0))
		{
			exporter.export();

			Chapter firstChapter = null;
			NumberingContext context = NumberingContext.currentContext();

			// Chapters before this one advance the numbering and the breadcrumb;
			// the one right after it becomes the next chapter.
			for (Chapter chapter : holder.getChapters())
			{
				if (firstChapter == null)
				{
					// The loop variable shadows the field, so this.chapter is the target; matching
					// is by id.
					if (chapter.getId().equals(this.chapter.getId()))
					{
						// The target's renumber flag resets the counter, but its own number is not
						// advanced here and it is not entered into the breadcrumb.
						if (chapter.isRenumbered())
						{
							context.resetChapterCounter();
						}

						firstChapter = chapter;

						if (chapter.isPart())
						{
							partChapter = null;
						}

						continue;
					}
				}
				else if (nextChapter == null)
				{
					// The first chapter after the target becomes the next link and ends the walk.
					nextChapter = chapter;
					break;
				}

				// Each chapter before the target resets the counter when renumbered, advances its
				// kind's counter unless excluded, and updates the enclosing part.
				if (chapter.isRenumbered())
				{
					context.resetChapterCounter();
				}

				if (chapter.isPart())
				{
					if (!chapter.isExcludedFromNumbering())
					{
						context.nextNumber(StyleType.PART_TITLE);
					}

					partChapter = chapter;
				}
				else if (chapter.isMain())
				{
					if (!chapter.isExcludedFromNumbering())
					{
						context.nextNumber(StyleType.CHAPTER_TITLE);
					}

					// For Part I, Ch 1, Ch 2 (always-top), then the target, the target gets no
					// part link.
					if (chapter.isAlwaysTop())
					{
						partChapter = null;
					}
				}
				else if (chapter.isAppendix())
				{
					if (!chapter.isExcludedFromNumbering())
					{
						context.nextNumber(StyleType.APPENDIX_TITLE);
					}

					partChapter = null;
				}
				else if (chapter.isBackMatter())
				{
					partChapter = null;
				}

				renderer.enterChapter(chapter, theme);
				// The last chapter handled before the target, which becomes the previous link.
				previousChapter = chapter;
			}

			JsonObject json = new JsonObject();
			json.putString("id", chapter.getContextId());
			json.putLocale("lang", holder.getBook().getLocale());

			// Falls back to the chapter's own id when no ORIGINAL_ID config is set.
			String originalId = chapter.getConfigString("ORIGINAL_ID",
				null);

			if (originalId != null)
			{
				json.putString("originalId", originalId);
			}
			else
			{
				json.putString("originalId", chapter.getId());
			}

			json.putEnum("type", chapter.getType());
			json.putBoolean("hidden", !chapter.isWebExportable());

			ChapterTitle chapterTitle = new ChapterTitle(chapter, theme, false);
			String htmlTitle = chapterTitle.buildHtmlTitle();
			json.putString("title", htmlTitle);

			String plainTitle = chapter.resolveTitle(TextMode.PLAIN_TITLE,
				TextMode.REMOVE_MD);
			json.putString("plainTitle", plainTitle);

			String subtitle = chapter.resolveSubtitle(TextMode.HTML_MD);
			json.putString("subtitle", subtitle);

			String author = chapter.resolveAuthor(TextMode.HTML_MD);

			if (StringUtils.isNotBlank(author))
			{
				json.putString("author", author);
			}

			long editedTime = chapter.getContentEditedTimeInMillis();

			// -1 means no recorded content edit, so the update time is sent instead.
			if (editedTime == -1L)
			{
				editedTime = chapter.getUpdateTimeInMillis();
			}

			json.putLong("time", editedTime);

			String hideTocLevel = chapter.getHideTocLevel();
			json.putString("hideTocLevel", hideTocLevel.toLowerCase());

			LabelManager.putLabels(json, chapter, true);
			putElements(json, chapter);

			if (partChapter != null)
			{
				json.putObject("part", partJson ->
				{
					partJson.putString("id", partChapter.getContextId());
					String partTitle = partChapter.resolveTitle(
						TextMode.PLAIN_TITLE,
						TextMode.HTML_MD);
					partJson.putString("title", partTitle);
				});
			}

			if (previousChapter != null)
			{
				json.putObject("previousChapter", previousJson ->
				{
					previousJson.putString("id", previousChapter.getContextId());
					String previousTitle = previousChapter.resolveTitle(
						TextMode.PLAIN_TITLE,
						TextMode.HTML_MD);
					previousJson.putString("title", previousTitle);
				});
			}

			if (nextChapter != null)
			{
				json.putObject("nextChapter", nextJson ->
				{
					nextJson.putString("id", nextChapter.getContextId());
					String nextTitle = nextChapter.resolveTitle(
						TextMode.PLAIN_TITLE,
						TextMode.HTML_MD);
					nextJson.putString("title", nextTitle);
				});
			}

			if (chapter.isHiddenChapterToc())
			{
				json.putBoolean("hideChapterToc", true);
			}

			json.putEnum("sectionView", chapter.getSectionView());

			return json;
		}
	}

	private void putElements(JsonObject json, Chapter chapter)
	{
		NumberingContext context = NumberingContext.currentContext();
		// Points the context at this chapter before its elements are exported.
		context.setChapter(chapter);
		ElementHtmlExporter exporter = new ElementHtmlExporter();
		JsonArray elementsJson = exporter.exportChapter(holder, chapter);
		json.putValue("elements", elementsJson);

		new FootnotePanel();
		// Footnotes gathered during the element export are read from the static panel; the key is
		// left out when there are none.
		JsonArray footnotes = FootnotePanel.toJson();

		if (footnotes != null && !footnotes.isEmpty())
		{
			json.putValue("footnotes", footnotes);
		}
	}
}
