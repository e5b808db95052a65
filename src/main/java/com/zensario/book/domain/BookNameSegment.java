/*
 * A node of a parsed book name template: it holds either child segments or a value of its own, and
 * renders itself to text. Characters go in through appendChar. flushText turns pending text into a
 * PLAIN child, and finishText stores it as this segment's value. render joins the children in
 * order and resolves REPLACE values against the BookName fields. A PREFIX or SUFFIX sibling is
 * attached to the segment just before it, and an UNDERLINE group turns spaces into underscores.
 */
package com.zensario.book.domain;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class BookNameSegment {
	BookName.Type type;
	private String value;
	final List<BookNameSegment> children;
	final StringBuilder text;
	private BookName bookName;

	BookNameSegment(BookName bookName, BookName.Type type) {
		this.bookName = bookName;
		children = new ArrayList<>();
		text = new StringBuilder();
		this.type = type;
	}

	/**
	 * Does nothing when no text is pending. Clearing the buffer keeps the same text from being
	 * emitted twice.
	 */
	final void flushText() {
		if (text.length() > 0) {
			BookNameSegment child = new BookNameSegment(bookName, BookName.Type.PLAIN);
			child.value = text.toString();
			children.add(child);
			text.setLength(0);
		}
	}

	final void finishText() {
		if (text.length() > 0) {
			value = text.toString();
			text.setLength(0);
			// The text of a FIX segment decides its role. "prefix:- " gives a PREFIX with value "-
			// ", and "postfix:" maps to SUFFIX just like "suffix:". Any other text turns the
			// segment into PLAIN text reading "[FIX]".
			if (this.type == BookName.Type.FIX) {
				if (value.startsWith("prefix:")) {
					value = value.substring(7);
					this.type = BookName.Type.PREFIX;
				} else if (value.startsWith("suffix:")) {
					value = value.substring(7);
					this.type = BookName.Type.SUFFIX;
				} else if (value.startsWith("postfix:")) {
					value = value.substring(8);
					this.type = BookName.Type.SUFFIX;
				} else {
					value = "[" + this.type + "]";
					this.type = BookName.Type.PLAIN;
				}
			}
		}
	}

	final void appendChar(char ch) {
		text.append(ch);
	}

	final String render() {
		return renderWith(null);
	}

	private String renderWith(BookNameSegment parent) {
		if (!children.isEmpty()) {
			StringBuilder sb = renderChildren();
			if (type == BookName.Type.UNDERLINE) {
				return underscoreSpaces(sb.toString());
			}
			return sb.toString();
		}
		if (type == BookName.Type.PLAIN) {
			return value;
		} else if (type == BookName.Type.REPLACE) {
			// value is the property accessor
			String val = resolveValue();
			// A blank resolved value drops the segment and its affix together, so no separator is
			// left hanging.
			if (StringUtils.isBlank(val)) {
				return "";
			}
			if (parent == null) {
				return val;
			} else if (parent.type == BookName.Type.PREFIX) {
				return parent.value + val;
			}
			return val + parent.value;
		}
		return value;
	}

	private StringBuilder renderChildren() {
		StringBuilder sb = new StringBuilder();
		int size = children.size();

		for (int i = 0; i < size; i++) {
			BookNameSegment child = children.get(i);
			// Affix children print nothing on their own and reach the output only through the
			// segment before them. An affix in first place is therefore never printed.
			if (child.type.isAffix()) {
				continue;
			}
			BookNameSegment sibling = i + 1 < size ? children.get(i + 1) : null;
			if (sibling != null && sibling.type.isAffix()) {
				sb.append(child.renderWith(sibling));
			} else {
				sb.append(child.renderWith(null));
			}
		}
		return sb;
	}

	private static String underscoreSpaces(String name) {
		return name.replace(" ", "_");
	}

	/**
	 * With no finished value, returns "${" followed by the raw pending text. A key that is not in
	 * the switch is returned unchanged.
	 */
	private String resolveValue() {
		if (value == null) {
			return "${" + text;
		}
		switch (value) {
			case "title":
				return bookName.plainTitle;
			case "subtitle":
				return bookName.subtitle;
			case "edition":
				return bookName.edition;
			case "author":
				return bookName.author;
			case "tag":
				return bookName.publishingName;
		}
		return value;
	}

	@Override
	public final String toString() {
		// Debug form: leaves print as <TYPE(value)>. Only UNDERLINE groups are wrapped; other
		// groups print their children side by side.
		if (children.isEmpty()) {
			return String.format("<%s(%s)>", type, value);
		}
		StringBuilder sb = new StringBuilder();
		if (type == BookName.Type.UNDERLINE) {
			sb.append(String.format("<%s(", type));
		}
		for (BookNameSegment child : children) {
			sb.append(child.toString());
		}
		if (type == BookName.Type.UNDERLINE) {
			sb.append(")>");
		}
		return sb.toString();
	}
}
