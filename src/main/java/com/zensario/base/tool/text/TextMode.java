package com.zensario.base.tool.text;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public enum TextMode {
	PLAIN, PDF_TITLE, PLAIN_TITLE, HTML, TO_HTML, MD, REMOVE_MD, HTML_MD, TRIM, REMOVE_TAG, REMOVE_A_MARK_CITE, REMOVE_MARK;

	public final String get(String value, TextMode... modes) {
		TextMode mode = this;
		while (mode == HTML_MD) {
			mode = HTML;
			modes = new TextMode[] { MD };
		}
		boolean empty;
		if (mode == PDF_TITLE || mode == PLAIN_TITLE) {
			empty = true;
		} else {
			empty = false;
		}
		if (empty == false) {
			if (StringUtils.isBlank(value)) {
				return value;
			}
		}
		if (mode == PLAIN) {
			return value;
		}
		switch (mode) {
		case PDF_TITLE:
			if (value != null) {
				String temp = value.replace("\\\\\\\\", "\u0007");
				temp = temp.replace("\\\\", "\n");
				value = temp.replace("\u0007", "\\\\");
				value = value.replaceAll(Pattern.quote("\\n"), "\n");
			}
			break;
		case PLAIN_TITLE:
			if (value != null) {
				String temp = value.replace("\\\\\\\\", "\u0007");
				temp = temp.replace("\\\\", " ");
				temp = temp.replace("\u0007", "\\\\");
				temp = temp.replaceAll(Pattern.quote("\\n"), " ");
				value = StringUtils.normalizeSpace(temp);
			}
			break;
		case HTML:
			value = StringEscapeUtils.escapeHtml4(value);
			break;
		case TO_HTML:
			value = StringEscapeUtils.unescapeHtml4(value);
			break;
		case MD:
			value = new MarkdownToHtml(value, true).getHtml();
			break;
		case REMOVE_MD:
			value = value.replaceAll("\\^", "");
			value = value.replace("`", "");
			break;
		case TRIM:
			value = StringUtils.trim(value);
			break;
		case REMOVE_TAG:
			String removedCiteMarkValue = mode.stripCiteMarks(value);
			value = removedCiteMarkValue.replaceAll("<(.|\\n)+?>", "");
			break;
		case REMOVE_A_MARK_CITE:
			String strippedCiteMarkValue = mode.stripCiteMarks(value);
			value = strippedCiteMarkValue.replaceAll("<a[^>]*>(.*?)</a>", "$1");
			break;
		case REMOVE_MARK:
			value = removeMarkSpans(value);
			break;
		}
		if (modes != null) {
			for (TextMode t : modes) {
				value = t.get(value);
			}
		}
		return value;
	}

	public static String apply(String value, TextMode... modes) {
		for (TextMode t : modes) {
			value = t.get(value);
		}
		return value;
	}

	private String stripCiteMarks(String value) {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		String removed = removeMarkSpans(value);
		return removeCiteWrappers(removed);
	}

	private static String removeCiteWrappers(String value) {
		String start = "<cite><span>";
		String end = "</span></cite>";
		int startIndex = value.indexOf(start);
		if (startIndex == -1) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		int index = 0;
		while (startIndex != -1) {
			sb.append(value, index, startIndex);
			int endIndex = value.indexOf(end, startIndex);
			if (endIndex == -1) {
				sb.append(value.substring(startIndex));
				return sb.toString();
			}
			index = endIndex + end.length();
			startIndex = value.indexOf(start, index);
		}
		sb.append(value.substring(index));
		return sb.toString();
	}

	private static String removeMarkSpans(String value) {
		String start = "<span class=\"mark index\">";
		String end = "</span>";
		int startIndex = value.indexOf(start);
		if (startIndex == -1) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		int index = 0;
		while (startIndex != -1) {
			sb.append(value, index, startIndex);
			int endIndex = value.indexOf(end, startIndex);
			if (endIndex == -1) {
				return value;
			}
			index = endIndex + end.length();
			startIndex = value.indexOf(start, index);
			if (startIndex == -1) {
				sb.append(value.substring(index));
			}
		}
		return sb.toString();
	}
}
