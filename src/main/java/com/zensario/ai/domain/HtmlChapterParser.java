/*
 * Converts the HTML text an AI model returns into a flat list of ChapterElement objects.
 * cleanLines first drops blank lines, code fences and lines that start with an unsupported tag,
 * and HtmlParser then builds a tree from the rest. Each top-level node becomes one element.
 * Headings and paragraphs become plain text through extractText, and tables keep their markup.
 * Lists and definition lists are rewritten by formatList into lines whose prefix characters encode
 * list type and depth.
 */
package com.zensario.ai.domain;

import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.domain.ChapterElement;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class HtmlChapterParser {
	/**
	 * These are the tags whose lines survive cleanLines; a line starting with any other tag, such
	 * as "<div>", is discarded whole.
	 */
	private static final Set<String> blockTags = new HashSet<>();
	private static final Pattern strongTagPattern = Pattern.compile("</?strong>");

	static {
		blockTags.add("p");
		blockTags.add("h1");
		blockTags.add("h2");
		blockTags.add("h3");
		blockTags.add("ol");
		blockTags.add("ul");
		blockTags.add("li");
		blockTags.add("dl");
		blockTags.add("dt");
		blockTags.add("dd");
		blockTags.add("table");
		blockTags.add("caption");
		blockTags.add("thead");
		blockTags.add("tbody");
		blockTags.add("tfoot");
		blockTags.add("tr");
		blockTags.add("th");
		blockTags.add("td");
		blockTags.add("strong");
		blockTags.add("em");
		blockTags.add("code");
		blockTags.add("a");
	}

	public final List<ChapterElement> parse(String html) {
		if (html == null) {
			return Collections.emptyList();
		}

		HtmlParser parser = new HtmlParser(cleanLines(html));
		Node root = parser.parseAndClean(true);
		List<ChapterElement> elements = new ArrayList<>();

		// Every top-level node adds an element, so a node whose tag matches none of the branches
		// below is still added, with no style or content set.
		for (Node child : root.getChildren()) {
			ChapterElement element = new ChapterElement();
			String tag = child.getTagName();

			if ("h1".equals(tag) || "h2".equals(tag) || "h3".equals(tag) || "p".equals(tag)) {
				element.setStyleType(
					switch (tag) {
						case "h1" -> StyleType.HEADING1;
						case "h2" -> StyleType.HEADING2;
						case "h3" -> StyleType.HEADING3;
						default -> StyleType.NORMAL;
					}
				);

				String text = extractText(child);

				element.setContent(text);
			} else if ((tag.equals("table"))) {
				// Drop all existing attributes and apply the default table class
				child.getAttributes().forEach(attr -> child.removeAttribute(attr.getName()));
				child.setAttribute("class", "table");
				element.setStyleType(StyleType.TABLE);
				element.setConfig("table_layout", "auto");
				// Tables are stored as their serialized HTML with an auto layout setting, rather
				// than converted to text.
				element.setContent(child.toString());
			} else if ((tag.equals("ol"))) {
				element.setStyleType(StyleType.ORDERED_LIST);
				element.setContent(formatList(child, "#"));
			} else if ((tag.equals("ul"))) {
				element.setStyleType(StyleType.UNORDERED_LIST);
				element.setContent(formatList(child, "*"));
			} else if ((tag.equals("dl"))) {
				element.setStyleType(StyleType.DEFINITION_LIST);

				StringBuilder content = new StringBuilder();

				for (Node dlChild : child.getChildren()) {
					String dlTag = dlChild.getTagName();

					if ((dlTag.equals("dt"))) {
						// Each term after the first starts after a blank line, so entries read as
						// term, newline, definition, blank line, then the next term.
						if (content.length() > 0) {
							content.append("\n\n");
						}

						String term = extractText(dlChild);

						term = strongTagPattern.matcher(term).replaceAll("");

						content.append(term);
					} else if ((dlTag.equals("dd"))) {
						if (content.length() > 0) {
							content.append("\n");
						}

						StringBuilder ddContent = new StringBuilder();

						for (Node ddChild : dlChild.getChildren()) {
							// Inside a definition, paragraphs after the first are joined with "\n+
							// " and nested lists use the "+" prefix. Inline tags are kept as
							// markup, and other block tags are dropped.
							if ((!ddChild.isText() && !ddChild.isVoidElement())) {
								String ddChildTag = ddChild.getTagName();

								if (("p".equals(ddChildTag))) {
									if (ddContent.length() > 0) {
										ddContent.append("\n+ ");
									}

									ddContent.append(ddChild.innerHtml());
								} else if (("ol".equals(ddChildTag)) || ("ul".equals(ddChildTag))) {
									if (ddContent.length() > 0) {
										ddContent.append('\n');
									}

									ddContent.append(formatList(ddChild, "+"));
								} else if (StringUtils.equalsAny(ddChildTag, "strong", "em", "code", "a")) {
									ddContent.append(ddChild);
								}
							} else {
								// Text and void nodes are appended in their string form,
								// unchanged.
								ddContent.append(ddChild);
							}
						}

						String ddText = ddContent.toString();

						content.append(ddText);
					}
				}

				element.setContent(content.toString());
			}

			elements.add(element);
		}

		return elements;
	}

	private String extractText(Node node) {
		StringBuilder sb = new StringBuilder();

		appendPlainText(node, sb);

		// Newlines left inside the text become spaces, so a heading or paragraph stays on one
		// line.
		return sb.toString()
				 .trim()
				 .replace("\n", " ");
	}

	private void appendPlainText(Node node, StringBuilder sb) {
		for (Node child : node.getChildren()) {
			// Element nodes are walked recursively. Among text and void nodes, a br becomes a
			// space and anything else is appended in its string form.
			if ((!child.isText() && !child.isVoidElement())) {
				appendPlainText(child, sb);
			} else {
				String childTag = child.getTagName();

				if (("br".equals(childTag))) {
					sb.append(" ");
				} else {
					String text = child.toString();

					if (text != null) {
						sb.append(text);
					}
				}
			}
		}
	}

	// Converts list items to prefixed lines; nested lists extend the prefix up to three levels
	private String formatList(Node listNode, String prefix) {
		StringBuilder sb = new StringBuilder();

		for (Node li : listNode.getChildren()) {
			if (("li".equals(li.getTagName()))) {
				StringBuilder liContent = new StringBuilder();
				// Marks whether a text run has already opened the item. A p or nested list resets
				// it, so text that follows them starts a "+ " continuation line.
				boolean firstLine = false;

				for (Node liChild : li.getChildren()) {
					// Inline tags fall through to the text branch, so bold, italic, code and links
					// stay in the line as markup.
					if ((!liChild.isText() && !liChild.isVoidElement() && !StringUtils.equalsAny(liChild.getTagName(), "strong", "em", "code", "a"))) {
						firstLine = false;

						String liChildTag = liChild.getTagName();

						if (("p".equals(liChildTag))) {
							String liText = liChild.innerHtml();

							if (((StringUtils.isNotBlank(liText)))) {
								String trimmedText = liText.trim();

								if (liContent.length() > 0) {
									liContent.append('\n');
								}

								liContent.append(prefix).append(" ").append(trimmedText);
							}
						} else if (("ol".equals(liChildTag)) || ("ul".equals(liChildTag))) {
							String nestedPrefix = prefix;

							// The prefix grows by one character per nesting level until it has
							// three characters, then stays the same. For example, "#" with a
							// nested ul gives "#*", a nested ol inside that gives "#*#", and
							// deeper lists reuse "#*#". A "+" prefix from a definition list never
							// grows.
							if ((prefix.length() != 3 && !prefix.equals("+"))) {
								if (("ol".equals(liChildTag))) {
									nestedPrefix += "#";
								} else {
									nestedPrefix += "*";
								}
							}

							String nestedList = formatList(liChild, nestedPrefix);

							if (liContent.length() > 0) {
								liContent.append('\n');
							}

							liContent.append(nestedList);
						}
					} else if (("br".equals(liChild.getTagName()))) {
						liContent.append(" ");
					} else {
						String liTagText = liChild.toString();

						if (((StringUtils.isNotBlank(liTagText)))) {
							// Newlines inside the item text are removed, so one list item stays on
							// one line.
							String formattedText = liTagText.replace("\n", "");

							if ((!firstLine)) {
								firstLine = true;

								// Only leading space is cut, so the space before an inline
								// element that follows stays.
								String trimmedFormattedText = StringUtils.stripStart(formattedText, null);

								if (liContent.length() > 0) {
									liContent.append("\n+ ");
								} else {
									liContent.append(prefix).append(" ");
								}

								liContent.append(trimmedFormattedText);
							} else {
								liContent.append(formattedText);
							}
						}
					}
				}

				if (sb.length() > 0) {
					sb.append('\n');
				}

				sb.append(liContent);
			}
		}

		return sb.toString()
				 .trim();
	}

	// Keeps non-empty lines that are plain text or start with a supported tag; drops code fences
	private String cleanLines(String html) {
		StringBuilder sb = new StringBuilder();

		for (String line : html.split("\n")) {
			String trimmed = StringUtils.trimToEmpty(line);

			// Lines are trimmed first, so indentation never hides a tag. Lines starting with ```
			// are dropped, so a reply wrapped in a code fence parses like bare HTML.
			if (!trimmed.isEmpty() && !trimmed.startsWith("```")) {
				boolean isBlockTag = trimmed.startsWith("<") && blockTags.stream()
																		 .anyMatch(
																			 tag -> trimmed.startsWith("<" + tag + ">") ||
																				 trimmed.startsWith("<" + tag + " ") ||
																				 trimmed.startsWith("</" + tag + ">")
																		 );

				// Plain text lines are kept. For example, "<p class=x>" and "</td>" pass, while
				// "<div>" or "<span>" lines are removed.
				if (!trimmed.startsWith("<") || isBlockTag) {
					if (sb.length() > 0) {
						sb.append('\n');
					}

					sb.append(trimmed);
				}
			}
		}

		return sb.toString();
	}
}
