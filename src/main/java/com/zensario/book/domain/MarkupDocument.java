/*
 * Turns a line-based list markup into HTML or into calls on a ListVisitor. parseBlocks reads the
 * text line by line into StyledNode blocks, with currentList tracking the open top-level list so
 * consecutive items share it. render, renderHtml and renderTo then write those blocks out.
 * applyNumberedStart patches the rendered HTML so a connected list continues from an earlier
 * number.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.IndentType;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class MarkupDocument {

	private final String			text;
	private final List<StyledNode>	blocks;
	/**
	 * When true, every ordered item line (#, ##, ###) advances the current NumberingContext
	 * counter for its level.
	 */
	private final boolean			numbered;
	/**
	 * Kind of the last plain list item parsed; continuation (+) lines leave it unchanged.
	 */
	private IndentType				indentType;
	private boolean	startApplied;
	private	ListBlock currentList;

	public MarkupDocument(String text) {
		this(text, false);
	}

	public MarkupDocument(String text, boolean numbered) {
		this.blocks = new ArrayList<>();

		if (text == null) {
			text = "";
		}

		this.text = text;

		this.numbered = numbered;
	}

	public final boolean isStartApplied() {
		return startApplied;
	}

	public final String render() {
		return renderHtml(true);
	}

	/**
	 * Each call parses into the blocks field, which is never cleared, and currentList carries
	 * over, so blocks build up across repeated calls on one instance.
	 */
	public final String renderHtml(boolean inlineRendering) {
		parseBlocks(inlineRendering);

		XmlWriter writer = new XmlWriter();

		for (StyledNode block : blocks) {
			block.writeHtml(writer);
		}

		return writer.toString();
	}

	/**
	 * Normally the first connected-list marker gets start + 1. If a second marker exists, it gets
	 * prevListEnd + 1 instead. E.g. start 3 yields <ol start="4">; with two markers and
	 * prevListEnd 7, the second yields <ol start="8">.
	 */
	public final String applyNumberedStart(int start, int prevListEnd) {
		String html = renderHtml(true);

		int pos = html.indexOf("<li class=\"connected_list\"><p>N/A</p>");
		if (pos != -1) {
			// a second connected item continues from prevListEnd
			int nextPos = html.indexOf("<li class=\"connected_list\"><p>N/A</p>", pos + 1);
			if (nextPos != -1) {
				pos = nextPos;
				start = prevListEnd;
			}

			// the 4 characters after the marker are replaced by the numbered list start
			html = html.substring(0, pos + ITEM_MARKER_LENGTH) + "<ol start=\"" + (start + 1) + "\">" + html.substring(pos + ITEM_MARKER_LENGTH + 4);
			startApplied = true;
		}

		return html;
	}

	private static final int	ITEM_MARKER_LENGTH	= "<li class=\"connected_list\"><p>N/A</p>".length();

	public final IndentType getIndentType() {
		return indentType;
	}

	public final void renderTo(ListVisitor target, boolean inlineRendering) {
		parseBlocks(inlineRendering);
	
		for (StyledNode block : blocks) {
			block.emitTo(target);
		}
	}

	private void parseBlocks(boolean inlineRendering) {
		String[] lines = text.split("\n");
		for (String line : lines) {
			// Inline rendering drops blank and plain lines; otherwise both close the open list, so
			// the next item starts a new top-level list.
			if (StringUtils.isBlank(line)) {
				if (inlineRendering) {
					// ignore blank line entirely
					continue;
				}
				currentList = null;
				blocks.add(new StyledNode("<br/>", "blank"));
				continue;
			}

			if (line.startsWith("# ")) {
				if (numbered) {
					NumberingContext.currentContext().nextNumber(StyleType.ORDERED_LIST1);
				}
				addListItem(1, line);
				indentType = IndentType.ORDERED_LIST1;
			} else if (line.startsWith("## ")) {
				if (numbered) {
					NumberingContext.currentContext().nextNumber(StyleType.ORDERED_LIST2);
				}
				addListItem(2, line);
				indentType = IndentType.ORDERED_LIST2;
			} else if (line.startsWith("### ")) {
				if (numbered) {
					NumberingContext.currentContext().nextNumber(StyleType.ORDERED_LIST3);
				}
				addListItem(3, line);
				indentType = IndentType.ORDERED_LIST3;
			} else if (line.startsWith("* ")) {
				addListItem(1, line);
				indentType = IndentType.UNORDERED_LIST1;
			} else if (line.startsWith("** ")) {
				addListItem(2, line);
				indentType = IndentType.UNORDERED_LIST2;
			} else if (line.startsWith("*** ")) {
				addListItem(3, line);
				indentType = IndentType.UNORDERED_LIST3;
			} else if (line.startsWith("+ ")) {
				// Continuation lines append to the last item of the list at their level instead of
				// creating an item; e.g. "#+ text" appends "text" at the second level.
				addNestedItem(1, line);
			} else if (line.startsWith("#+ ")) {
				addNestedItem(2, line);
			} else if (line.startsWith("##+ ")) {
				addNestedItem(3, line);
			} else if (line.startsWith("*+ ")) {
				addNestedItem(2, line);
			} else if (line.startsWith("**+ ")) {
				addNestedItem(3, line);
			} else if (!inlineRendering) {
				currentList = null;
				blocks.add(new StyledNode(line));
			}
		}
	}

	private void addListItem(int level, String title) {
		// A leading * selects an unordered list, anything else an ordered one; substring(level +
		// 1) strips the marker and its space, e.g. "## Step" gives "Step".
		ListBlock listBlock = listAt(title.startsWith("*") ? StyleType.UNORDERED_LIST : StyleType.ORDERED_LIST, level);
		if (listBlock != null) {
			listBlock.appendContent(title.substring(level + 1));
		}
	}

	private void addNestedItem(int level, String title) {
		ListBlock listBlock = listAt(title.startsWith("*") ? StyleType.UNORDERED_LIST : StyleType.ORDERED_LIST, level);
		if (listBlock != null) {
			ListItem item = listBlock.getLastItem();
			item.appendContent(title.substring(level + 1));
		}
	}

	private ListBlock listAt(StyleType type, int indentLevel) {
		if (indentLevel == 1) {
			if (currentList == null) {
				currentList = new ListBlock(type);
				blocks.add(currentList);
			}

			return currentList;
		} else if (indentLevel == 2) {
			// A deeper item with no open list gets a new top-level list holding a NOT_APPLICABLE
			// placeholder to hang the sub-list on.
			if (currentList == null) {
				ensureList(type);
				currentList.addNode(StyledNode.NOT_APPLICABLE);
			}

			ListBlock listBlock = currentList.startSubList(type);
			return listBlock;
		} else if (indentLevel == 3) {
			if (currentList == null) {
				ensureList(type);
				currentList.addNode(StyledNode.NOT_APPLICABLE);
			}

			ListBlock listBlock = currentList.startSubList(type).startSubList(type);
			return listBlock;
		}

		// Levels outside 1 to 3 yield null, which both callers skip.
		return null;
	}

	private void ensureList(StyleType type) {
		if (currentList == null) {
			currentList = new ListBlock(type);
			blocks.add(currentList);
		}
	}
}
