/*
 * Node of the nested outline list that renderList builds: one line's ordered flag and text, plus
 * extra lines written after br and its nested child items.
 */
package com.zensario.outline;

import java.util.ArrayList;
import java.util.List;

/**
 * Rendered list item.
 */
final class ListItem {
	final boolean ordered;
	final String content;
	final List<String> extraLines = new ArrayList<>();
	final List<ListItem> children = new ArrayList<>();

	ListItem(OutlineLine item) {
		this.ordered = item.ordered;
		this.content = item.text;
	}
}
