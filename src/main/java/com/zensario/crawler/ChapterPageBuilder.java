/*
 * Renders one book chapter as a plain HTML page for crawlers: a header with the chapter title and
 * optional subtitle, each chapter element reparsed and stripped of editor markup, then a footnote
 * panel. Inside a NumberingContext bound to the chapter, numbering format and list style
 * properties are removed from the web theme's heading and caption styles before elements render.
 * appendStyledText parses each HTML fragment, drops class and data-element-id attributes, and
 * unwraps heading content. It then passes each node to rewriteLinks, which resolves internal links
 * through the shared LinkResolver and prunes mark spans, link images and icons.
 */
package com.zensario.crawler;

import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.base.tool.text.parser.TextNode;
import com.zensario.base.web.html.WebComponent;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.html.FootnotePanel;
import com.zensario.html.layout.Page;
import com.zensario.theme.CssProperty;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ChapterPageBuilder
{
	private final BookHolder   bookHolder;

	private final Chapter      chapter;

	/**
	 * One resolver per builder, so its cache is reused across every link on the chapter page.
	 */
	private final LinkResolver linkResolver = new LinkResolver();

	public ChapterPageBuilder(final BookHolder bookHolder, final Chapter chapter)
	{
		this.bookHolder = bookHolder;
		this.chapter = chapter;
	}

	public final Page toPage()
	{
		final Book book = this.bookHolder.getBook();
		// The plain title with markdown removed feeds the page title and Open Graph, while the h1
		// below uses the HTML markdown mode instead.
		final String pageTitle = this.chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD);
		final String pageUrl = BookUtils.getChapterUrl(this.bookHolder, this.chapter);
		final OpenGraph openGraph = new OpenGraph(pageUrl, pageTitle, book.getLocale());
		{
			openGraph.setDescription(this.chapter.resolveSubject(TextMode.REMOVE_MD));
		}

		final Page page = new Page(pageTitle, book.getLocale()).disableFallback();
		page.setOpenGraph(openGraph);
		page.setCanonicalUrl(pageUrl);
		page.customize(writer -> {
			{
				writer.openTag("header");
				{
					writer.openTag("h1");
					{
						final String chapterFullTitle = this.chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);
						writer.appendText(chapterFullTitle);
					}
					writer.openTag("/h1");

					final String chapterSubtitle = this.chapter.resolveSubtitle(TextMode.REMOVE_MD);
					if (StringUtils.isNotBlank(chapterSubtitle))
					{
						writer.openTag("h2");
						writer.appendText(chapterSubtitle);
						writer.openTag("/h2");
					}
				}
				writer.openTag("/header");
			}

			{
				writer.openTag("main");
				{
					// try-with-resources closes the numbering context once all elements and the
					// footnote panel have been written.
					try (NumberingContext numberingContext = NumberingContext.currentContext())
					{
						numberingContext.setChapter(this.chapter);
						final Theme webTheme = book.getWebTheme();
						{
							// These eight heading and caption styles lose their numbering format
							// and list style type on the theme object before
							// element.render(webTheme) runs below. The null checks mean
							// removeProperty is called only when the property is present.
							for (final StyleType headingType : new StyleType[] { StyleType.HEADING1, StyleType.HEADING2, StyleType.HEADING3, StyleType.HEADING4,
									StyleType.HEADING5, StyleType.IMAGE_CAPTION, StyleType.TABLE_CAPTION, StyleType.CODE_CAPTION })
							{
								final Style headingStyleForWeb = webTheme.getStyleByType(headingType);
								final CssProperty numberingFormatProp = headingStyleForWeb.getProperty(PropertyType.NUMBERING_FORMAT);
								if (numberingFormatProp != null)
								{
									headingStyleForWeb.removeProperty(PropertyType.NUMBERING_FORMAT);
								}

								final CssProperty listStyleTypeProp = headingStyleForWeb.getProperty(PropertyType.LIST_STYLE_TYPE);
								if (listStyleTypeProp != null)
								{
									headingStyleForWeb.removeProperty(PropertyType.LIST_STYLE_TYPE);
								}
							}
						}

						final List<ChapterElement> elements = this.bookHolder.getChapterElements(this.chapter);
						elements.forEach(element -> {
							// Code elements skip render: their content is wrapped in a pre whose
							// id is the element's context id, then goes through the same cleanup
							// as other elements.
							if (element.isCode())
							{
								final String htmlToAppend = new StringBuilder("<pre id=\"").append(element.getContextId()).append("\">").append(element.getContent()).append("</pre>")
										.toString();
								this.appendStyledText(writer, element.getStyleType(), htmlToAppend);
							}
							else
							{
								this.appendStyledText(writer, element.getStyleType(), element.render(webTheme));
							}
						});

						final WebComponent footnotePanel = new FootnotePanel();
						// The footnote panel's HTML goes through the same parse and link rewrite,
						// tagged with the FOOTNOTE style type.
						this.appendStyledText(writer, StyleType.FOOTNOTE, footnotePanel.getText());
					}
				}
				writer.openTag("/main");
			}
		});

		return page;
	}

	/**
	 * Null or blank HTML writes nothing. Otherwise each top-level node of the parsed fragment is
	 * cleaned and written through its string form.
	 */
	private void appendStyledText(final XmlWriter writer, final StyleType styleType, final String html)
	{
		if (StringUtils.isBlank(html))
		{
			return;
		}

		final Node document = new HtmlParser(html).parse();
		for (final Node node : document.getChildren())
		{
			if (node != null)
			{
				node.removeAttribute("class");
				node.removeAttribute("data-element-id");

				// For heading styles, the node's first child is replaced by that child's own
				// children, so each heading node must have at least one child.
				if ((styleType != null) && styleType.isHeading())
				{
					final Node anchorNode = node.getChildren().get(0);
					node.setChildren(anchorNode.getChildren());
				}

				this.rewriteLinks(node);

				writer.appendText(node.toString());
			}
		}
	}

	/**
	 * Rebuilds a node's child list recursively. Text nodes are kept. Anchors with class to_content
	 * are dropped with their content. Kept anchors get a resolved href and lose their editor
	 * attributes. Spans with class mark, images with class link and ui-icon elements are dropped
	 * with their whole subtree. Any other element is kept and recursed into.
	 */
	private void rewriteLinks(final Node node)
	{
		final List<Node> children = node.getChildren();
		// Leaf nodes return early and keep their child list as is.
		if (children.isEmpty())
		{
			return;
		}

		final List<Node> realChildren = new ArrayList<>();

		for (final Node child : children)
		{
			if (child instanceof TextNode)
			{
				realChildren.add(child);
			}
			else
			{
				final Node element = child;
				final String tag = element.getTagName();

				if (tag.equals("a"))
				{
					if ((element.hasClass("to_content")))
					{
						continue;
					}

					if (element.hasClass("reference"))
					{
						// substring(1) drops the first character of href, so "#ch12" becomes the
						// key "ch12". href must therefore be present and non-empty.
						final String bookElementId = element.getAttribute("href").substring(1);
						element.removeAttribute("href");
						element.addAttribute("href", this.linkResolver.resolveLink(bookElementId));
					}
					else
					{
						final String documentId = element.getAttribute("data-id");
						// Non-reference anchors are rewritten only when data-id is non-blank;
						// otherwise their existing href stays.
						if (StringUtils.isNotBlank(documentId))
						{
							element.removeAttribute("href");
							element.addAttribute("href", this.linkResolver.resolveLink(documentId));
						}
					}

					// Attributes are stripped only after hasClass and data-id have been read
					// above.
					element.removeAttribute("class");
					element.removeAttribute("data-id");
					element.removeAttribute("data-type");
					element.removeAttribute("target");
					element.removeAttribute("title");
					realChildren.add(element);

					this.rewriteLinks(element);
				}
				else if (tag.equals("span"))
				{
					if (!element.hasClass("mark"))
					{
						realChildren.add(element);
						this.rewriteLinks(element);
					}
				}
				else if (tag.equals("img"))
				{
					if (!element.hasClass("link"))
					{
						realChildren.add(element);
						this.rewriteLinks(element);
					}
				}
				else if (tag.equals("ui-icon"))
				{
					// do nothing
				}
				else
				{
					realChildren.add(element);
					this.rewriteLinks(element);
				}
			}
		}

		// Replacing the list at the end removes every skipped child from the output node.
		node.setChildren(realChildren);
	}
}
