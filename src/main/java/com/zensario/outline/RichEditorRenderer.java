/*
 * Converts rich-editor HTML into display HTML: the input is parsed into a node tree, and render
 * walks the root's children, choosing a block layout per tag and writing through an XmlWriter. The
 * fields lastTag and pendingItems carry state from one loop step to the next, so adjacent pre,
 * blockquote or outline items of one tag merge into one block. That block's close tag, or its
 * whole list, is written only by closePendingBlock, when a different block starts or the input
 * ends. Inline content goes through renderInline, which keeps a small set of formatting tags,
 * flattens other elements and passes every link and image URL through linkTarget. Because these
 * fields are per instance, one instance should serve one render call at a time.
 */
package com.zensario.outline;

import com.zensario.base.tool.code.Highlighter;
import com.zensario.base.tool.code.Language;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.markdown.domain.InlineHtmlConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class RichEditorRenderer {

	/*==============================================================================================
	 * LOGGING
	 *============================================================================================*/

	private static final Logger log = Logger.getLogger(RichEditorRenderer.class.getName());

	/*==============================================================================================
	 * CONSTANTS
	 *============================================================================================*/

	private static final Set<String> blockTags = new HashSet<>(Arrays.asList("h1", "h2", "p"));
	/**
	 * Elements that renderInline and renderListItemChildren keep as markup; any other element is
	 * flattened to its rendered children. blockTags above is what hasBlockChild and the default
	 * branches treat as headings and paragraphs.
	 */
	private static final Set<String> inlineTags = new HashSet<>(Arrays.asList("strong", "b", "em", "del", "code", "a", "img", "ui-emoji"));

	/*==============================================================================================
	 * MEMBERS
	 *============================================================================================*/

	private String lastTag;
	/**
	 * pendingItems collects outline lines while lastTag is ui-ol or ui-ul, and closePendingBlock
	 * turns them into one list. lastTag names the block whose close is still owed, or is null when
	 * nothing is owed.
	 */
	private List<OutlineLine> pendingItems;

	/*==============================================================================================
	 * METHODS
	 *============================================================================================*/

	/**
	 * @param content Editor HTML to render.
	 * @return Display HTML.
	 */
	public final String toHtml(String content) {
		// Never highlights code; call render with true to get highlighted pre blocks.
		return render(content, false);
	}

	/**
	 * @param content Editor HTML to render.
	 * @param highlight Whether to highlight any code elements.
	 * @return Rendered HTML.
	 */
	public final String render(String content, boolean highlight) {

		// Blank?
		if (StringUtils.isBlank(content)) {
			// A blank input still yields one empty paragraph holding a line break, instead of no
			// output.
			return("<p><br></p>");
		}

		// Parse
		XmlWriter writer = new XmlWriter();
		Node root = new HtmlParser(content).parseAndClean(true);

		// Render; an empty list, an empty figure or a blank outline item ends rendering
		nodes:
		for (Node child : root.getChildren()) {

			// Text?
			if (child.isText()) {
				// The paragraph is left open through lastTag, so the next sibling's
				// closePendingBlock, or the final one, writes its close tag.
				closePendingBlock(writer);
				writer.openTag("p").appendText(child.toMarkdown());
				lastTag = "p";
				continue;
			}

			// Handle by tag
			String tagName = child.getTagName().toLowerCase();
			switch (tagName) {

			// Lists
			case "ol":
			case "ul":
				closePendingBlock(writer);
				// renderListElement writes the list complete, so nothing is owed afterwards.
				lastTag = null;
				List<Node> items = child.getChildren();
				if (items.isEmpty()) {
					break nodes;
				}
				writer.appendText(renderListElement(child, tagName));
				break;

			// Outline Lists
			case "ui-ol":
			case "ui-ul":
				// Item text is kept raw, not converted to basic HTML, and is only parsed by
				// OutlineLine.parse. For example ui-ol, ui-ol, ui-ul collects two ordered lines
				// into one list, then closes it and starts a second list for the unordered line.
				String item = renderInline(child, false);
				if (StringUtils.isBlank(item)) {
					break nodes;
				}
				if (tagName.equals(lastTag)) {
					addListItem(item, "ui-ol".equals(tagName));
				} else {
					closePendingBlock(writer);
					lastTag = tagName;
					pendingItems = new ArrayList<>();
					addListItem(item, "ui-ol".equals(tagName));
				}
				break;

			// Pre and blockquote
			case "pre":
			case "blockquote":
				// Only pre is highlighted; blockquote content passes through unchanged.
				String preContent = renderPreContent(child, highlight && "pre".equals(tagName));
				// A run of the same tag merges into one element, with each further node added
				// after a br. For example two adjacent pre nodes give <pre>A<br>B, and
				// closePendingBlock adds a single </pre>.
				if (tagName.equals(lastTag)) {
					writer.openTag("br").appendText(preContent);
				} else {
					closePendingBlock(writer);
					lastTag = tagName;
					writer.openTag(tagName).appendText(preContent);
				}
				break;

			// Figure
			case "figure":
				closePendingBlock(writer);
				lastTag = null;
				List<Node> figureItems = child.getChildren();
				if (figureItems.isEmpty()) {
					break nodes;
				}
				for (Node figureItem : figureItems) {
					// Each image becomes its own figure and every other child a paragraph, so text
					// and images in one figure come out as siblings.
					if (!"img".equals(figureItem.getTagName())) {
						writer.openTag("p")
							.appendText(renderInline(figureItem, true))
								.openTag("/p");
					} else {
						writer.openTag("figure");
						writer	.openTag("img",
											"src", linkTarget(figureItem.getAttribute("src")),
											"alt", figureItem.getAttribute("alt"));
						writer.openTag("/figure");
					}
				}
				break;

			// Table
			case "table":
				closePendingBlock(writer);
				lastTag = null;
				// renderTable always wraps its output in table tags, so a table with no usable
				// rows still appears as an empty table element.
				String tableText = renderTable(child);
				if (StringUtils.isNotBlank(tableText)) {
					writer.appendText(tableText);
				}
				break;

			// Div
			case "div":
				// A div holding any block child is rendered child by child; otherwise its whole
				// content becomes one closed paragraph.
				if (hasBlockChild(child)) {
					closePendingBlock(writer);
					lastTag = null;
					// renderChildren renders each child on its own and drops blank results, so pre
					// or blockquote runs inside a div are not merged.
					String divText = renderChildren(child, highlight);
					if (StringUtils.isNotBlank(divText)) {
						writer.appendText(divText);
					}
				} else {
					closePendingBlock(writer);
					lastTag = null;
					writer.openTag("p");
					if ("a".equals(child.getTagName())) {
						writer.openTag("a", "href", linkTarget(child.getAttribute("href")),
								"target", child.getAttribute("target"), "rel", "noopener");
						writer.appendText(child.toMarkdown());
						writer.openTag("/a");
					} else {
						writer.appendText(renderInline(child, true));
					}
					writer.openTag("/p");
				}
				break;

			default:

				// Block element
				if (blockTags.contains(tagName)) {
					closePendingBlock(writer);
					List<Node> children = child.getChildren();
					// A heading or paragraph whose only child is an image is written as a figure
					// instead; lastTag then holds figure, so the close tag written later matches.
					if (children.size() == 1 && children.get(0).getTagName().equals("img")) {
						tagName = "figure";
					}
					lastTag = tagName;
					writer.openTag(tagName).appendText(renderInline(child, true));
				} else if (!tagName.equals("br")) {
					closePendingBlock(writer);
					lastTag = null;
					writer.openTag("p");
					// Any other element, unknown tags included, is wrapped in its own closed
					// paragraph; a link keeps only its toMarkdown text.
					if ("a".equals(child.getTagName())) {
						writer.openTag("a", "href", linkTarget(child.getAttribute("href")),
								"target", child.getAttribute("target"), "rel", "noopener");
						writer.appendText(child.toMarkdown());
						writer.openTag("/a");
					} else {
						writer.appendText(renderInline(child, true));
					}
					writer.openTag("/p");
				}
				break;
			}
		}

		// Close any pending block
		closePendingBlock(writer);

		// Return text
		return(writer.toString());
	}

	/*==============================================================================================
	 * Private Methods
	 *============================================================================================*/

	/**
	 * @param writer Writer for the resulting content.
	 */
	private void closePendingBlock(XmlWriter writer) {
		// Writes what the previous block still owes: the entire list for outline tags, or just the
		// close tag for the rest. It clears lastTag, so a second call writes nothing.
		if (lastTag == null) {
			return;
		}
		if (lastTag.equals("ui-ol") || lastTag.equals("ui-ul")) {
			// The outline list is only produced here, once the run of ui-ol or ui-ul items has
			// ended.
			String listText = renderList(pendingItems);
			writer.appendText(listText);
			pendingItems = null;
			lastTag = null;
			return;
		}
		String blockTagName = lastTag;
		if (lastTag.equals("ui-ol")) {
			blockTagName = "ol";
		} else if (lastTag.equals("ui-ul")) {
			blockTagName = "ul";
		}
		// For example lastTag p gives </p>, and lastTag figure, from a single-image heading, gives
		// </figure>.
		writer.openTag(String.format("/%s", blockTagName));
		lastTag = null;
	}

	/**
	 * @param content Content for the list item.
	 * @param ordered Whether the item is ordered.
	 */
	private void addListItem(String content, boolean ordered) {
		// Creates the list if no run is open; render normally creates it first.
		if (pendingItems == null) {
			pendingItems = new ArrayList<>();
		}
		pendingItems.add(OutlineLine.parse(content, ordered));
	}

	/**
	 * @param items Outline items to render.
	 * @return HTML for the outline list.
	 */
	private String renderList(List<OutlineLine> items) {
		// No items gives an empty string, so closing an outline run that collected nothing writes
		// nothing.
		if (items == null || items.isEmpty()) {
			return "";
		}
		List<ListItem> roots = new ArrayList<>();
		// parents[i] holds the latest item at level i+1, so three nesting levels are tracked, and
		// a level-n item attaches to parents[n-2].
		ListItem[] parents = new ListItem[3];
		for (OutlineLine item : items) {
			// An expanded line creates no item: its text becomes an extra line of the nearest open
			// item at or above its level, and it is dropped when no such item exists yet.
			if (item.expanded) {
				ListItem parent = findParentItem(parents, item.level);
				if (parent != null) {
					parent.extraLines.add(item.text);
				}
				continue;
			}
			int level = item.level;
			// Lowers the level until a parent exists. For example a level 3 item right after a
			// level 1 item finds parents[1] empty and becomes level 2, a child of that level 1
			// item.
			while (level > 1 && parents[level - 2] == null) {
				level--;
			}
			ListItem listItem = new ListItem(item);
			if (level == 1) {
				roots.add(listItem);
			} else {
				parents[level - 2].children.add(listItem);
			}
			parents[level - 1] = listItem;
			// Clears the deeper slots so later deeper items cannot attach to a stale parent from
			// an earlier branch. For example, after a new level 1 item, a level 3 item drops to
			// level 2 under it.
			for (int index = level; index < parents.length; index++) {
				parents[index] = null;
			}
		}
		return renderListItems(roots);
	}

	/**
	 * @param parents Parent item tracker.
	 * @param level Current outline level.
	 * @return Parent item or null.
	 */
	private static ListItem findParentItem(ListItem[] parents, int level) {
		// Starts at parents[level-1], capped to the array size, and searches downward; for example
		// level 2 checks parents[1], then parents[0].
		int parentLevel = Math.min(level, parents.length);
		for (int index = parentLevel - 1; index >= 0; index--) {
			if (parents[index] != null) {
				return parents[index];
			}
		}
		return null;
	}

	/**
	 * @param items Root list items.
	 * @return HTML for the list items.
	 */
	private String renderListItems(List<ListItem> items) {
		XmlWriter writer = new XmlWriter();
		String currentTag = null;
		for (ListItem item : items) {
			// Adjacent siblings with the same ordered flag share one list element; a change of
			// flag closes it and opens the other kind. For example ordered, ordered, unordered
			// gives <ol><li><li></ol><ul><li></ul>.
			String tag = (item.ordered ? "ol" : "ul");
			if (!tag.equals(currentTag)) {
				if (currentTag != null) {
					writer.openTag(new StringBuilder("/").append(currentTag).toString());
				}
				currentTag = tag;
				writer.openTag(currentTag);
			}
			writer.openTag("li").appendText(item.content);
			for (String extra : item.extraLines) {
				// Each extra line follows the content in the same li, after a br.
				writer.openTag("br").appendText(extra);
			}
			if (!item.children.isEmpty()) {
				// Children are rendered recursively inside the parent's li, before it closes.
				writer.appendText(renderListItems(item.children));
			}
			writer.openTag("/li");
		}
		if (currentTag != null) {
			writer.openTag(new StringBuilder("/").append(currentTag).toString());
		}
		return writer.toString();
	}

	/**
	 * @param node List node to render.
	 * @param tagName List tag name.
	 * @return HTML for the list.
	 */
	private String renderListElement(Node node, String tagName) {
		XmlWriter writer = new XmlWriter();
		writer.openTag(tagName);
		// Text children become items only when non-blank; elements other than li are skipped.
		for (Node child : node.getChildren()) {
			if (child.isText()) {
				String item = renderInline(child, true);
				if (StringUtils.isNotBlank(item)) {
					writer.openTag("li").appendText(item).openTag("/li");
				}
				continue;
			}
			if (!"li".equals(child.getTagName())) {
				continue;
			}
			// The item's inline content comes first, then any nested ol or ul is rendered
			// recursively inside the same li. renderListItemChildren skips those lists so they are
			// not written twice.
			writer.openTag("li").appendText(renderListItemChildren(child));
			for (Node grandChild : child.getChildren()) {
				if (grandChild.isText()) {
					continue;
				}
				String nestedTag = grandChild.getTagName().toLowerCase();
				if ("ol".equals(nestedTag) || "ul".equals(nestedTag)) {
					writer.appendText(renderListElement(grandChild, nestedTag));
				}
			}
			writer.openTag("/li");
		}
		writer.openTag(new StringBuilder("/").append(tagName).toString());
		return writer.toString();
	}

	/**
	 * @param node List item node.
	 * @return HTML for list item content.
	 */
	private String renderListItemChildren(Node node) {
		XmlWriter writer = new XmlWriter();
		for (Node child : node.getChildren()) {
			if (!child.isText()) {
				String tag = child.getTagName().toLowerCase();
				if ("ol".equals(tag) || "ul".equals(tag)) {
					continue;
				}
				// Inline tags go to renderInlineTag; text and other elements go through
				// renderInline with basic HTML conversion.
				if (inlineTags.contains(tag)) {
					writer.appendText(renderInlineTag(child, tag));
					continue;
				}
			}
			writer.appendText(renderInline(child, true));
		}
		return writer.toString();
	}

	/**
	 * @param node Inline element.
	 * @param tagName Lowercase tag name.
	 * @return HTML for the inline element.
	 */
	private String renderInlineTag(Node node, String tagName) {
		XmlWriter writer = new XmlWriter();
		switch (tagName) {
		case "img":
			writer.openTag("img",
							"src", linkTarget(node.getAttribute("src")),
							"alt", node.getAttribute("alt"));
			break;
		case "a":
			writer.openTag("a",
							"href", linkTarget(node.getAttribute("href")),
							"target", node.getAttribute("target"),
							"rel", "noopener");
			writer.appendText(renderInline(node, false));
			writer.openTag("/a");
			break;
		case "ui-emoji":
			writer.openTag("ui-emoji").appendText(node.toMarkdown()).openTag("/ui-emoji");
			break;
		default:
			// strong and em are both written as b, and code content keeps raw text instead of
			// basic HTML conversion.
			if (tagName.equals("strong") || tagName.equals("em")) {
				tagName = "b";
			}
			writer.openTag(tagName)
				 	.appendText(renderInline(node, !tagName.equals("code")))
				 .openTag(new StringBuilder("/").append(tagName).toString());
			break;
		}
		return writer.toString();
	}

	/**
	 * @param node Parent node.
	 * @return true if the node contains a block child.
	 */
	private static boolean hasBlockChild(Node node) {
		// Block means pre, blockquote, figure, table or one of blockTags; text children and inline
		// elements do not count.
		for (Node child : node.getChildren()) {
			if (child.isText()) {
				continue;
			}
			String tagName = child.getTagName().toLowerCase();
			if ("pre".equals(tagName) || "blockquote".equals(tagName) || "figure".equals(tagName)) {
				return true;
			}
			if ("table".equals(tagName) || blockTags.contains(tagName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param node Parent node.
	 * @param highlight Whether to highlight code.
	 * @return HTML for child nodes.
	 */
	private String renderChildren(Node node, boolean highlight) {
		XmlWriter writer = new XmlWriter();
		for (Node child : node.getChildren()) {
			String childHtml = renderNode(child, highlight);
			if (StringUtils.isNotBlank(childHtml)) {
				writer.appendText(childHtml);
			}
		}
		return writer.toString();
	}

	/**
	 * @param node Node to render.
	 * @param highlight Whether to highlight code.
	 * @return HTML for the node.
	 */
	private String renderNode(Node node, boolean highlight) {
		// Handles one node like the top-level switch, but writes every element complete, so
		// nothing is left for closePendingBlock. Blank text yields an empty string, which
		// renderChildren drops.
		if (node.isText()) {
			String text = node.toMarkdown();
			if (StringUtils.isBlank(text)) {
				return "";
			}
			return new XmlWriter().openTag("p")
					.appendText(InlineHtmlConverter.toBasicHtml(text))
					.openTag("/p")
					.toString();
		}
		String tagName = node.getTagName().toLowerCase();
		switch (tagName) {
		case "pre":
		case "blockquote":
			String preContent = renderPreContent(node, highlight && "pre".equals(tagName));
			return new XmlWriter().openTag(tagName).appendText(preContent)
					.openTag(new StringBuilder("/").append(tagName).toString())
					.toString();
		case "table":
			return renderTable(node);
		case "br":
			// A br child of a div produces nothing.
			return "";
		case "figure":
			return renderImageAndParagraphs(node);
		case "a":
			XmlWriter linkWriter = new XmlWriter();
			linkWriter.openTag("p");
			linkWriter.openTag("a", "href", linkTarget(node.getAttribute("href")),
					"target", node.getAttribute("target"), "rel", "noopener");
			linkWriter.appendText(node.toMarkdown());
			linkWriter.openTag("/a");
			linkWriter.openTag("/p");
			return linkWriter.toString();
		default:
			// Same rule as the top-level loop: an h1, h2 or p whose only child is an img becomes a
			// figure.
			if (blockTags.contains(tagName)) {
				List<Node> children = node.getChildren();
				if (children.size() == 1 && "img".equals(children.get(0).getTagName())) {
					tagName = "figure";
				}
				return new XmlWriter().openTag(tagName).appendText(renderInline(node, true))
						.openTag(new StringBuilder("/").append(tagName).toString())
						.toString();
			}
			return new XmlWriter().openTag("p").appendText(renderInline(node, true)).openTag("/p").toString();
		}
	}

	/**
	 * @param node Pre or blockquote node.
	 * @param highlight Whether to highlight code.
	 * @return HTML for pre content.
	 */
	private String renderPreContent(Node node, boolean highlight) {
		// Raw text is kept, not converted to basic HTML, so a leading fence line survives for
		// extractFence. Direct br children are kept, because the parent is pre or blockquote.
		String content = renderInline(node, false);
		if (StringUtils.isBlank(content)) {
			// An empty block still renders as one line break.
			return "<br>";
		}
		if (!highlight) {
			return content;
		}
		return highlightCode(content);
	}

	/**
	 * @param content Pre content to highlight.
	 * @return Highlighted HTML or original content.
	 */
	private String highlightCode(String content) {
		// Turns br tags back into newlines so the fence lines can be found; for example
		// "```js<br>x=1<br>```" becomes "```js\nx=1\n```". Every fallback below returns the
		// content before this step.
		String normalized = content.replaceAll("(?i)<br\\s*/?>", "\n");
		CodeBlock codeBlock = extractFence(normalized);
		// No fence, or no recognised language, leaves the content unhighlighted.
		if (codeBlock == null) {
			return(content);
		}
		if (StringUtils.isBlank(codeBlock.code)) {
			return("<br>");
		}
		try {
			Highlighter highlighter = new Highlighter();
			return(highlighter.highlight(codeBlock.code, codeBlock.language));
		} catch (RuntimeException exception) {
			log.log(Level.WARNING, "Failed to highlight rich editor code.", exception);
			return(content);
		}
	}

	/**
	 * @param content Content to process.
	 * @return Code block metadata or null.
	 */
	private CodeBlock extractFence(String content) {
		// Needs at least one newline, so a fence alone on one line is not a code block.
		int newline = content.indexOf('\n');
		if (newline == -1) {
			return null;
		}
		String info = content.substring(0, newline).trim();
		if (!info.startsWith("```")) {
			return null;
		}
		Language language = null;
		// The language is the first word after the backticks, cut before any colon and lowercased.
		// For example "```C++ main" gives "c++" and so C_PLUS_PLUS.
		info = info.substring(3);
		if (!StringUtils.isBlank(info)) {
			String languageName = info.trim();
			if (languageName.contains(" ")) {
				languageName = languageName.substring(0, languageName.indexOf(' '));
			}
			String guessed = StringUtils.substringBefore(languageName, ":").trim().toLowerCase(Locale.ENGLISH);
			switch (guessed) {
			case "c++":
			case "cpp":
			case "c_plus_plus":
				language = Language.C_PLUS_PLUS;
				break;
			case "c_sharp":
			case "csharp":
			case "c#":
				language = Language.C_SHARP;
				break;
			case "objc":
			case "objective-c":
			case "objective_c":
				language = Language.OBJECTIVE_C;
				break;
			case "js":
				language = Language.JAVASCRIPT;
				break;
			case "ts":
				language = Language.TYPESCRIPT;
				break;
			default:
				// Other names are compared with the enum constant names after upper-casing and
				// turning dashes into underscores; no match leaves language null.
				String enumName = guessed.toUpperCase(Locale.ENGLISH).replace("-", "_");
				for (Language item : Language.values()) {
					if (item.name().equals(enumName))  {
						language = item;
						break;
					}
				}
				break;
			}
		}
		// A fence with no language, or an unknown one, is not treated as code.
		if (language == null) {
			return null;
		}
		String code = content.substring(newline + 1);
		// Trailing whitespace is stripped before looking for the closing fence; for example the
		// body "x=1\n```\n" becomes "x=1". With no closing fence the body is kept as is, trailing
		// whitespace included.
		String trimmed = StringUtils.stripEnd(code, null);
		if (trimmed.endsWith("\n```")) {
			code = trimmed.substring(0, trimmed.length() - 4);
		} else if ("```".equals(trimmed)) {
			// A body holding only the closing fence gives empty code, which highlightCode turns
			// into a br.
			code = "";
		}
		return new CodeBlock(language, code);
	}

	/**
	 * @param node Figure node containing images and paragraphs.
	 * @return HTML for the figure children.
	 */
	private String renderImageAndParagraphs(Node node) {
		XmlWriter writer = new XmlWriter();
		for (Node child : node.getChildren()) {
			// Same layout as a top-level figure: each img becomes its own figure and everything
			// else a paragraph.
			if ("img".equals(child.getTagName())) {
				writer	.openTag("figure");
				writer.openTag("img",
								"src", linkTarget(child.getAttribute("src")),
								"alt", child.getAttribute("alt"));
				writer.openTag("/figure");
			} else {
				writer.openTag("p")
					.appendText(renderInline(child, true))
						.openTag("/p");
			}
		}
		return writer.toString();
	}

	/**
	 * @param node Table node.
	 * @return HTML for the table.
	 */
	private String renderTable(Node node) {
		XmlWriter writer = new XmlWriter();
		writer.openTag("table");
		// Caption, sections and rows are written in source order.
		for (Node child : node.getChildren()) {
			String tagName = child.getTagName();
			if ("caption".equals(tagName)) {
				writer.openTag("caption")
					.appendText(renderInline(child, true))
						.openTag("/caption");
				continue;
			}
			if ("thead".equals(tagName) || "tbody".equals(tagName)) {
				// A section whose rows all render blank is left out.
				String sectionText = renderTableSection(child, tagName);
				if (StringUtils.isNotBlank(sectionText)) {
					writer.appendText(sectionText);
				}
				continue;
			}
			// A bare tr outside thead or tbody gets a tbody of its own, so two bare rows give two
			// tbody elements.
			if ("tr".equals(tagName)) {
				String rowText = renderTableRow(child);
				if (StringUtils.isNotBlank(rowText)) {
					writer.openTag("tbody").appendText(rowText).openTag("/tbody");
				}
			}
		}
		writer.openTag("/table");
		return writer.toString();
	}

	/**
	 * @param node Table section node.
	 * @param tagName Section tag name.
	 * @return HTML for the table section.
	 */
	private String renderTableSection(Node node, String tagName) {
		XmlWriter writer = new XmlWriter();
		for (Node child : node.getChildren()) {
			// Only tr children count; any other child is dropped.
			if ("tr".equals(child.getTagName())) {
				writer.appendText(renderTableRow(child));
			}
		}
		String rowsText = writer.toString();
		if (StringUtils.isBlank(rowsText)) {
			return "";
		}
		return new XmlWriter().openTag(tagName)
				.appendText(rowsText)
				.openTag(new StringBuilder("/").append(tagName).toString())
				.toString();
	}

	/**
	 * @param node Table row node.
	 * @return HTML for the table row.
	 */
	private String renderTableRow(Node node) {
		XmlWriter writer = new XmlWriter();
		for (Node child : node.getChildren()) {
			String tagName = child.getTagName();
			// Only th and td cells are kept, with their tag, colspan and rowspan carried over.
			if (!"th".equals(tagName) && !"td".equals(tagName)) {
				continue;
			}
			writer.openTag(tagName,
							"colspan", child.getAttribute("colspan"),
							"rowspan", child.getAttribute("rowspan"));
			String cellText = renderInline(child, true);
			// An empty cell gets a br so it still holds a visible line.
			writer.appendText(StringUtils.isBlank(cellText) ? "<br>" : cellText);
			writer.openTag(new StringBuilder("/").append(tagName).toString());
		}
		String cellsText = writer.toString();
		// A row with no th or td cells is dropped.
		if (StringUtils.isBlank(cellsText)) {
			return "";
		}
		return new XmlWriter().openTag("tr")
				.appendText(cellsText)
				.openTag("/tr")
				.toString();
	}

	/**
	 * @param node Node to render.
	 * @param preserveMarkdown Whether text is converted to basic HTML.
	 * @return HTML for the node's children.
	 */
	private String renderInline(Node node, boolean preserveMarkdown) {
		// For a text node the flag chooses between basic HTML conversion of the markdown text and
		// the raw text.
		if (node.isText()) {
			if (preserveMarkdown) {
				String text = node.toMarkdown();
				return InlineHtmlConverter.toBasicHtml(text);
			}
			return node.toMarkdown();
		}
		XmlWriter writer = new XmlWriter();
		for (Node child : node.getChildren()) {
			String tagName = child.getTagName().toLowerCase();
			// Known inline tags are rebuilt with only the listed attributes, and nested formatting
			// recurses.
			if (inlineTags.contains(tagName)) {
				switch (tagName) {
				case "img":
					writer.openTag("img",
									"src", linkTarget(child.getAttribute("src")),
									"alt", child.getAttribute("alt"));
					break;
				case "a":
					writer.openTag("a",
									"href", linkTarget(child.getAttribute("href")),
									"target", child.getAttribute("target"),
									"rel", "noopener");
					// Link text is taken without basic HTML conversion.
					writer.appendText(renderInline(child, false));
					writer.openTag("/a");
					break;
				case "ui-emoji":
					writer.openTag("ui-emoji").appendText(child.toMarkdown()).openTag("/ui-emoji");
					break;
				default:
					if (tagName.equals("strong") || tagName.equals("em")) {
						tagName = "b";
					}
					writer.openTag(tagName)
						 	.appendText(renderInline(child, !tagName.equals("code")))
						 .openTag(new StringBuilder("/").append(tagName).toString());
					break;
				}
				continue;
			}
			// A br is kept only when the node being rendered is pre or blockquote, so line breaks
			// inside paragraphs or cells are dropped.
			if ("br".equals(tagName)) {
				String parentTag = node.getTagName().toLowerCase();
				if ("pre".equals(parentTag) || "blockquote".equals(parentTag)) {
					writer.openTag("br");
				}
				continue;
			}
			// Any other element is flattened: its tag is dropped and its children are rendered
			// with the same flag.
			writer.appendText(renderInline(child, preserveMarkdown));
		}
		return writer.toString();
	}

	/**
	 * @param url Link or image URL from the editor content.
	 * @return The URL, or null if it would run script.
	 */
	private static String linkTarget(String url) {
		// A null URL stays null.
		if (url == null) {
			return null;
		}
		// Collects every character above space, so whitespace and control characters in or before
		// the scheme do not hide it. For example " Java\tScript:x" collapses to "JavaScript:x" and
		// gives null.
		StringBuilder scheme = new StringBuilder();
		for (char c : url.toCharArray()) {
			if (c > ' ') {
				scheme.append(c);
			}
		}
		// When allowed, the original url is returned, not the collapsed string.
		return StringUtils.startsWithIgnoreCase(scheme, "javascript:") ? null : url;
	}
}
