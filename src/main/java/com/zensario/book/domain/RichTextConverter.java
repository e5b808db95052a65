/*
 * Converts editor HTML, in one walk over a parsed node tree, into two outputs: a markup rendering
 * built in an XmlWriter, and a list of ContentBlock entries that split the content into blocks.
 * toPlainText resets the shared state, parses, and walks the tree. walkChildren sends each node to
 * a handler, and the handlers recurse back into walkChildren for their children. Most handlers
 * write to the writer and to currentEntry in step, while listDepth and insideCite carry list
 * nesting and cite context down the recursion. This state lives in fields, so one instance runs
 * one conversion at a time.
 */
package com.zensario.book.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.theme.StyleType;
import com.zensario.theme.UserStyleTypes;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class RichTextConverter {

	/**
	 * Tags treated as inline formatting: every supported character style's tag plus ruby and rt.
	 */
	private static final Set<String> inlineTags = new HashSet<>();

	static {
		for (StyleType style : StyleType.getSupportedCharacters()) {
			inlineTags.add(style.getHtmlTag());
		}
		inlineTags.add("ruby");
		inlineTags.add("rt");
	}

	public static boolean isInlineTag(String name) {
		return inlineTags.contains(name);
	}

	/**
	 * Replaced by a new writer on each non-blank conversion.
	 */
	private XmlWriter builder;

	public final String toPlainText(String html, boolean trim) {
		// State from an earlier call is cleared first, so entries reflect only this input, even
		// when the input is blank and "" is returned.
		entries.clear();
		currentEntry = null;
		listDepth = 0;
		insideCite = false;
	  if (html == null || StringUtils.isBlank(html.trim())) {
	    return "";
	  }
	  
		// e.g. <li>*&nbsp;text</li>
		html = html.replaceAll(Pattern.quote("*&nbsp;"), "* ").replace("#&nbsp;", "# ");
		builder = new XmlWriter();
		HtmlParser parser = new HtmlParser(html);
		walkChildren(parser.parse());

		if (trim) {
		  return builder.toString().trim();
		} else {
		  return builder.toString();
		}
	}

	/**
	 * A table counts as simple when it has other than one child, or when its single child (e.g. a
	 * tbody) has more than one child. A table whose tbody holds one row is not simple and is later
	 * rendered as a pre block.
	 */
	private static boolean isSimpleTable(Node block) {
		// <div><table><tbody><tr>...</tr>...</tbody></table></div>
		if (block.getTagName().equals("table")) {
		  if (block.getChildren().size() != 1) {
		    return true;
		  }
			Node tr = null;
			if (!block.getTagName().equals("tr")) {
			  tr = block.firstChild();
			}
			
			if (tr != null) {
				return tr.getChildren().size() > 1;
			}
			return false;
		}
		return false;
	}

	private void walkChildren(Node parent) {
		for (Node child : parent.getChildren()) {
			// <div>a<br>x<br>b</div><div>c<br>y<br>d</div>
			Node item = child;
			String tag = item.getTagName();

			// Void elements such as br, hr and img go to handleBreak; blocks go to the table, list
			// or block handlers; text goes to both outputs directly.
			if (item.isVoidElement()) {
				handleBreak(item, tag);
			} else if (item.isBlock()) {
				if (isSimpleTable(item)) {
					handleTable(item);
				} else if (tag.equals("tbody")) {
					// A bare tbody is wrapped in a new table node so the stored markup is a
					// complete table.
					Node table = new Node("table");
					table.appendChild(item);
					handleTable(table);
				} else if (tag.equals("dl")) {
					handleDefinitionList(item);
				} else {
					if (tag.equals("table")) {
						tag = "pre";
					}
					handleListItem(item, tag);
				}
			} else if (item.isText()) {
				builder.appendText(item.toMarkdown());
				if (currentEntry == null) {
					currentEntry = new ContentBlock(null, item.toMarkdown());
					entries.add(currentEntry);
				} else {
					currentEntry.appendContent(item.toMarkdown());
				}
			} else { // e.g. <b>
				// Inline handlers append to currentEntry without a null check, so an entry is
				// created first.
				if (currentEntry == null) {
					currentEntry = new ContentBlock(null, "");
					entries.add(currentEntry);
				}
				handleElement(item, tag);
			}
		}
	}

	// <dl><dt>Dt1</dt><dd>Dd1</dd><dd>Dd2</dd><dt>Dt3</dt><dd>Dd3</dd></dl>
	private void handleDefinitionList(Node parentNode) {
		// Children of the list are walked in order, with a blank line written between consecutive
		// children.
		startBlock(parentNode, "dl");
		boolean firstChild = true;
		for (Node child : parentNode.getChildren()) {
			if (!firstChild) {
				builder.appendText("\n\n");
				currentEntry.appendContent("\n\n");
			} else {
				firstChild = false;
			}
			walkChildren(child);
		}
	}

	// <ul> <li> <ul> <li> <ul> <li> <p> ; * to li
	private void handleListItem(Node parentNode, String tag) {
		startBlock(parentNode, tag);

		// Only ul and ol change the depth; li and other blocks inside a list use the current
		// depth.
		if (isListTag(tag)) {
			listDepth++;
		}

		// An li gets its marker repeated once per nesting level: depth 2 inside an ol gives "## ".
		if (tag.equals("li")) {
			String marker = findListMarker(parentNode);
			for (int i = 0; i < listDepth; i++) {
				builder.appendText(marker);
				currentEntry.appendContent(marker);
			}
			builder.appendText(" ");
			currentEntry.appendContent(" ");
		}
		// A further block inside a list item (e.g. a second <p> in an <li>)
		// continues the item with a "+ " marker.
		else if (listDepth > 0 && !(isListTag(tag)) && parentNode.previousSibling() != null) {
			String marker = findListMarker(parentNode);
			for (int i = 0; i < listDepth - 1; i++) {
				builder.appendText(marker);
				currentEntry.appendContent(marker);
			}
			builder.appendText("+ ");
			currentEntry.appendContent("+ ");
		}

		walkChildren(parentNode);

		if (isListTag(tag)) {
			listDepth--;

			// Leaving the outermost list ends the line and clears currentEntry, so content after
			// the list starts a new entry.
			if (listDepth == 0) {
				builder.appendText("\n");
				currentEntry = null;
			}
		}
	}

	/**
	 * Climbs from the node's parent to the nearest ul or ol and returns "#" for ol; "*" is
	 * returned for ul and when no list ancestor is found.
	 */
	private String findListMarker(Node parentNode) {
		Node listParent = parentNode.parentNode();
		String listTag = listParent.getTagName();

		while (listParent != null && !isListTag(listTag)) {
			listParent = listParent.parentNode();

			if (listParent != null) {
				listTag = listParent.getTagName();
			}
		}

		if (listTag.equals("ol")) {
			return "#";
		}
		return "*";
	}

	/**
	 * Decides, when a block starts, whether to write a newline and whether to open a new entry.
	 */
	private void startBlock(Node item, String blockTag) {
		// Nothing written yet: no leading newline, and an entry is created only if none exists.
		if (builder.length() == 0) {
			if (currentEntry == null) {
				currentEntry = new ContentBlock(blockTag, null);
				entries.add(currentEntry);
			}
			return;
		}

		if (isListTag(blockTag) && listDepth == 0) {
			builder.appendText("\n");
			currentEntry = new ContentBlock(blockTag, null);
			entries.add(currentEntry);
		} else if (isListTag(blockTag)) {
			// nested list in list
			return;
		} else if (!blockTag.equals("li") && listDepth > 0) {
			Node parent = item.parentNode();
			// A block in a lower nesting level, e.g. p after <li> or text after <li><ul>
			if (parent.getTagName().equals("li") && item != parent.firstChild()) {
				builder.appendText("\n");
				currentEntry.appendContent("\n");
			}
			return;
		} else {
			// Reached for li, and for other blocks outside any list; a top-level non-li block
			// opens a new entry, while an li adds the newline to the current entry.
			builder.appendText("\n");
			if (!blockTag.equals("li") && listDepth == 0) {
				currentEntry = new ContentBlock(blockTag, null);
				entries.add(currentEntry);
				return;
			}
		}
		currentEntry.appendContent("\n");
	}

	/**
	 * The whole table markup is stored as one entry and nothing is written to the writer;
	 * currentEntry is cleared so following content starts a new entry.
	 */
	private void handleTable(Node tablePart) {
		currentEntry = new ContentBlock("table", tablePart.toString());
		entries.add(currentEntry);
		currentEntry = null;
	}

	private void handleBreak(Node item, String tag) {
		if (tag.equals("br") || tag.equals("hr")) {
			// Inside a cite, a break stays a literal <br> in the entry, keeping the lines within
			// the cite's span.
			if (insideCite) {
				builder.appendText("\n");
				currentEntry.appendContent("<br>");
				return;
			}

			builder.appendText("\n");

			// Pre and blockquote entries keep the newline; outside a list, a break otherwise
			// starts a new untagged entry; inside a list, the line continues the item with depth-1
			// markers and "+ ".
			if (currentEntry != null && ("pre".equals(currentEntry.tag) || "blockquote".equals(currentEntry.tag))) {
				currentEntry.appendContent("\n");
			} else if (listDepth == 0) {
				currentEntry = new ContentBlock(null, null);
				entries.add(currentEntry);
			} else if (currentEntry != null) {
				currentEntry.appendContent("\n");
			}

			if (listDepth > 0) {
				String marker = findListMarker(item);
				for (int i = 0; i < listDepth - 1; i++) {
					builder.appendText(marker);
					currentEntry.appendContent(marker);
				}
				builder.appendText("+ ");
				currentEntry.appendContent("+ ");
			}
		} else if (tag.equals("img")) {
			// Images are written only with a non-blank src; alt falls back to longdesc, then to
			// title. Null attributes are left out of the entry markup.
			String src = item.getAttribute("src");
			if (StringUtils.isNotBlank(src)) {
				String alt = item.getAttribute("alt");
				if (StringUtils.isBlank(alt)) {
					alt = item.getAttribute("longdesc");
				}
				if (StringUtils.isBlank(alt)) {
					alt = item.getAttribute("title");
				}
				String width = item.getAttribute("width");
				String height = item.getAttribute("height");
				builder.openTag(tag, "src", src, "alt", alt, "width", width, "height",
						height, "loading", "lazy");

				if (currentEntry == null) {
					currentEntry = new ContentBlock(null, "<" + tag + " src=\"" + escapeAttribute(src) + "\"");
					entries.add(currentEntry);
				} else {
					currentEntry.appendContent("<" + tag + " src=\"" + escapeAttribute(src) + "\"");
				}

				if (alt != null) {
					currentEntry.appendContent(" alt=\"" + escapeAttribute(alt) + "\"");
				}
				if (width != null) {
					currentEntry.appendContent(" width=\"" + escapeAttribute(width) + "\"");
				}
				if (height != null) {
					currentEntry.appendContent(" height=\"" + escapeAttribute(height) + "\"");
				}
				currentEntry.appendContent(" />");
			}
		}
	}

	private boolean insideCite;

	/**
	 * Null passes through; double quotes and angle brackets are replaced with entities.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean isScriptUrl(String href) {
		// Removes every character from 0x00 to 0x20 and lowercases before the prefix check, so "
		// Java\tScript:x" becomes "javascript:x" and matches.
		String normalized = href.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
		return normalized.startsWith("javascript:") || normalized.startsWith("vbscript:");
	}

	private void handleElement(Node item, String tag) {
		if (tag.equals("a")) {
			handleLink(item, tag);
		} else if (tag.equals("cite")) {
			handleCite(item);
		} else if (tag.equals("span")) {
			handleSpan(item);
		} else if (tag.equals("ins")) {
			handleIns(item);
		} else if (tag.equals("rule")) {
			handleRule(item);
		} else if (inlineTags.contains(tag)) {
			String content = item.toMarkdown();
			if (StringUtils.isBlank(content)) {
				return;
			}
			handleInlineTag(item, tag);
		} else {
			handleFormatTag(item, tag);
		}
	}

	private void handleIcon(Node item) {
		String content = item.toMarkdown();
		if (StringUtils.isBlank(content)) {
			return;
		}
		builder.openTag("span", "class", "icon", "translate", "no");
		currentEntry.appendContent("<span class=\"icon\"");
		currentEntry.appendContent(" translate=\"no\"");
		currentEntry.appendContent(">");
		builder.appendText(content);
		currentEntry.appendContent(content);
		builder.openTag("/span");
		currentEntry.appendContent("</span>");
	}

	/**
	 * Only the classes reference and reference text are kept; any other class becomes "link". A
	 * reference href containing /r/editor is cut to its fragment: "/r/editor/5#sec2" becomes
	 * "#sec2". A blank or script href keeps the children but drops the anchor.
	 */
	private void handleLink(Node parentNode, String tag) {
		String href = parentNode.getAttribute("href");
		if (StringUtils.isNotBlank(href) && !isScriptUrl(href)) {
			String cls = parentNode.getAttribute("class");
			if (StringUtils.isBlank(cls)
					|| (!cls.equals("reference") && !cls.equals("reference text"))) {
				cls = "link";
			} else {
				if (href.contains("/r/editor")) {
					int hashIndex = href.lastIndexOf("#");
					if (hashIndex != -1) {
						href = href.substring(hashIndex);
					}
				}
			}
			builder.openTag(tag, "class", cls, "href", href);
			currentEntry.appendContent("<" + tag + " class=\"" + escapeAttribute(cls) + "\" href=\"" + escapeAttribute(href) + "\">");
			walkChildren(parentNode);
			builder.openTag("/" + tag);
			currentEntry.appendContent("</" + tag + ">");
		} else {
			walkChildren(parentNode);
		}
	}

	/**
	 * The cite's first child is flattened: div and p openings become <br>, their closings are
	 * removed, and leading and trailing breaks are stripped. "<p><br>Aaa<br>Bbb<br></p>" becomes
	 * "Aaa<br>Bbb". The result is reparsed and walked with insideCite set.
	 */
	private void handleCite(Node parentNode) {
		// <cite><p><br>Aaa<br>Bbb<br>Ccc<br></p></cite>
		if (parentNode == null) {
			return;
		}

		Node citeBlock = parentNode.firstChild();
		if (citeBlock == null) {
			return;
		}
		String citeBlockMarkup = citeBlock.toString();
		citeBlockMarkup = citeBlockMarkup.replace("<div>", "<br>").replace("</div>", "");
		citeBlockMarkup = citeBlockMarkup.replace("<p>", "<br>").replace("</p>", "");
		citeBlockMarkup = citeBlockMarkup.replaceAll("^(<br>)+", "").replaceAll("(<br>)+$", "");
		HtmlParser citeParser = new HtmlParser(citeBlockMarkup);
		Node citeNode = citeParser.parseAndClean(true);

		builder.openTag("cite").openTag("span");
		currentEntry.appendContent("<cite><span>");
		insideCite = true;
		walkChildren(citeNode.firstChild()); // <cite><div><br>
		insideCite = false;
		builder.openTag("/span").openTag("/cite");
		currentEntry.appendContent("</span></cite>");
	}

	private void handleSpan(Node parentNode) {
		String cls = parentNode.getAttribute("class");
		if ("icon".equals(cls)) {
			handleIcon(parentNode);
		} else if ("find".equals(cls) || "callout".equals(cls) || UserStyleTypes.isUserStyleName(cls)) {
			builder.openTag("span", "class", cls);
			currentEntry.appendContent("<span class=\"" + escapeAttribute(cls) + "\">");
			if ("callout".equals(cls)) {
				String content = parentNode.toMarkdown();
				if (content.length() <= 2 && AppUtils.isAlphanumeric(content)) {
					builder.appendText(content);
					currentEntry.appendContent(content);
				} else {
					builder.appendText("?");
					currentEntry.appendContent("?");
				}
			} else {
				walkChildren(parentNode);
			}
			builder.openTag("/span");
			currentEntry.appendContent("</span>");
		} else if (cls != null && cls.startsWith("mark ")) {
			String content = parentNode.toMarkdown();
			if (StringUtils.isNotBlank(content)) {
				builder.openTag("span", "class", cls).appendText(content).openTag("/span");
				currentEntry.appendContent("<span class=\"" + escapeAttribute(cls) + "\">" + content + "</span>");
			}
		} else {
			walkChildren(parentNode);
		}
	}

	private void handleIns(Node parentNode) {
		String title = parentNode.getAttribute("title");
		// Without a title, the current user's id is used; the datetime is always the conversion
		// time, and the node's own datetime attribute is not read.
		if (StringUtils.isBlank(title)) {
			title = RequestContext.requireUser().getUserid();
		}
		String datetime = AppUtils.formatDateTime(System.currentTimeMillis());

		builder.openTag("ins", "title", title, "datetime", datetime);
		currentEntry.appendContent("<ins title=\"" + escapeAttribute(title) + "\" datetime=\"" + escapeAttribute(datetime) + "\">");
		walkChildren(parentNode);
		builder.openTag("/ins");
		currentEntry.appendContent("</ins>");
	}

	private void handleRule(Node parentNode) {
		String name = parentNode.getAttribute("data-rule");
		// Without a data-rule name, the rule tag is dropped and only its children are kept.
		if (StringUtils.isBlank(name)) {
			walkChildren(parentNode);
		} else {
			builder.openTag("rule", "data-rule", name);
			currentEntry.appendContent("<rule data-rule=\"" + escapeAttribute(name) + "\">");
			walkChildren(parentNode);
			builder.openTag("/rule");
			currentEntry.appendContent("</rule>");
		}
	}

	private void handleInlineTag(Node item, String tag) {
		if ("acronym".equals(tag)) {
			tag = "abbr";
		}
		builder.openTag(tag);
		currentEntry.appendContent("<" + tag + ">");
		walkChildren(item);
		builder.openTag("/" + tag);
		// Walking the children can clear currentEntry, as a table inside does, so the closing tag
		// is added only if an entry remains.
		if (currentEntry != null) {
			currentEntry.appendContent("</" + tag + ">");
		}
	}

	private void handleFormatTag(Node item, String tag) {
		// b maps to strong and i to em; mark keeps only its flattened text with class index; any
		// other tag is unwrapped, keeping its children.
		switch (tag) {
			case "b":
				builder.openTag("strong");
				currentEntry.appendContent("<strong>");
				walkChildren(item);
				builder.openTag("/strong");
				currentEntry.appendContent("</strong>");
				break;
			case "i":
				builder.openTag("em");
				currentEntry.appendContent("<em>");
				walkChildren(item);
				builder.openTag("/em");
				currentEntry.appendContent("</em>");
				break;
			case "mark": {
				String txt = item.toMarkdown();
				if (StringUtils.isNotBlank(txt)) {
					builder.openTag("mark", "class", "index").appendText(txt).openTag("/mark");
					currentEntry.appendContent("<mark class=\"index\">" + txt + "</mark>");
				}
				break;
			}
			default:
				walkChildren(item);
		}
	}

	private static boolean isListTag(String tag) {
		return (tag.equals("ul") || tag.equals("ol"));
	}

	/**
	 * Filled during the walk and cleared at the start of each conversion.
	 */
	private final List<ContentBlock> entries = new ArrayList<ContentBlock>();
	private ContentBlock currentEntry;
	private int listDepth;

	public final List<ContentBlock> parseEntries(String html) {
		toPlainText(html, true);
		// A copy is returned, so later conversions on this instance don't change the caller's
		// list.
		return new ArrayList<ContentBlock>(entries);
	}

}
