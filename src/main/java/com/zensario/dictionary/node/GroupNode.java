/*
 * Nodes holding punctuation or special characters in a parsed dictionary entry. isDelimiter
 * decides which characters start such a node, an opening parenthesis can collect nested child
 * nodes until a closing one, and serialization marks the node "special" and nests the JSON of its
 * children. The child list is created only when the first child is added.
 */
package com.zensario.dictionary.node;

import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @see PlainNode
 * @see TextNode
 */
public final class GroupNode extends Node {
    private static final Set<Character> quoteChars = new HashSet<>();
    static {
        quoteChars.add('“');
        quoteChars.add('”');
    }
    /**
     * True for printable ASCII other than space, digits and letters ('!' to '/', ':' to '@', '['
     * to '`', '{' to '~'), and for the two curly double quotes. Space, DEL and all other non-ASCII
     * characters return false.
     */
    public static boolean isDelimiter(char c) {
        if (c > ' ' && c < '0') return true;
        if (c > '9' && c < 'A') return true;
        if (c > 'Z' && c < 'a') return true;
        if (c > 'z' && c < 0x7F) return true;
        return quoteChars.contains(c);
    }

    private List<Node> children;

    public GroupNode(char c) {
        super(c);
    }

    public final boolean isOpeningParen() {
        return text.length() == 1 && text.toString().equals("(");
    }

    public final void addChild(Node child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Only a "(" group is closed, and only by ')'; every other group text returns false for any
     * character.
     */
    public final boolean closesGroup(char c) {
        String str = text.toString();
        return str.equals("(") && c == ')';
    }

    @Override
    public final JsonObject toJson() {
        JsonObject object = super.toJson();
        object.putString("type", "special");
        // The "children" key is left out entirely when no child was added.
        if (children != null) {
            object.putArray("children", array -> {
                for (Node child : children) {
                    array.addValue(child.toJson());
                }
            });
        }
        return object;
    }
}
