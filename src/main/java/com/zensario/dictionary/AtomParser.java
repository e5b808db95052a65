/*
 * Splits a string into runs of whitespace, digits, group delimiters and other characters, turns
 * each run into a node in a tree, and returns the JSON of every root node. parse extends the
 * current node while characters keep the same kind, and hands each new kind to attach, which links
 * it under a group or into roots. current and roots are never reset, so a second parse on the same
 * instance continues the earlier tree and repeats its roots.
 */
package com.zensario.dictionary;

import com.zensario.dictionary.node.GroupNode;
import com.zensario.dictionary.node.NumberNode;
import com.zensario.dictionary.node.Node;
import com.zensario.dictionary.node.PlainNode;
import com.zensario.dictionary.node.TextNode;
import com.zensario.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public final class AtomParser {

	/**
	 * The node that following characters of the same kind are appended to; it is null before the
	 * first node is attached.
	 */
	private Node current = null;

	private List<Node> roots = new ArrayList<>();
	
	public final JsonArray parse(String str) {
		if (str == null) {
			// Null input gives null, not an empty array.
			return null;
		}
		for (int i = 0; i < str.length(); i++) {
			final char ch = str.charAt(i);
			if (Character.isWhitespace(ch)) {
				if (current instanceof PlainNode) {
					current.append(ch);
				} else {
					attach(new PlainNode(ch));
				}
			} else if (Character.isDigit(ch)) {
				if (current instanceof NumberNode) {
					current.append(ch);
				} else {
					attach(new NumberNode(ch));
				}
			} else if (GroupNode.isDelimiter(ch)) {
				if (current instanceof GroupNode) {
					GroupNode group = null;
					// A delimiter closes a group only when the current node's group is an opening
					// one that accepts it. The closer then becomes that group's child, and current
					// climbs to the group's parent.
					if ((group = current.getGroup()) != null 
							&& group.isOpeningParen()
							&& group.closesGroup(ch)) {
						group.addChild(new GroupNode(ch));
						this.current = group.getParent();
					} else {
						current.append(ch);
					}
				} else {
					attach(new GroupNode(ch));
				}
			} else {
				if (current instanceof TextNode) {
					current.append(ch);
				} else {
					attach(new TextNode(ch));
				}
			}
		}
		final JsonArray array = new JsonArray();
		for (Node node : this.roots) {
			array.addValue(node.toJson());
		}
		return array;
	}
	
	/**
	 * The first node becomes a root. Under an opening group, the child goes inside that group.
	 * Otherwise the child joins current's group, or roots when there is none, and records current
	 * as its parent.
	 */
	private void attach(Node child) {
		if (current == null) {
			current = child;
			roots.add(current);
		} else if (current instanceof GroupNode) {
			final GroupNode tmp = (GroupNode) current;
			if (tmp.isOpeningParen()) {
				current = child;
				tmp.addChild(current);
			} else {
				GroupNode group = null;
				if ((group = tmp.getGroup()) == null) {
					roots.add(child);
				} else {
					group.addChild(child);
				}
				child.setParent(current);
				current = child;
			}
		} else {
			GroupNode group = null;
			if ((group = current.getGroup()) == null) {
				roots.add(child);
			} else {
				group.addChild(child);
			}
			child.setParent(current);
			current = child;
		}
	}

}
