/*
 * Turns the text collected in a scan buffer into a Node or TextNode and empties the buffer
 * afterwards, even when parsing throws.
 */
package com.zensario.base.tool.text.parser;

import org.apache.commons.lang3.StringUtils;

public final class NodeFactory {
    public static Node parseTag(StringBuilder buffer) {
        String data = buffer.toString();
        Node tag = null;
        
        StringBuilder tagName = new StringBuilder();
        
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            // The tag name ends at the first space or '/'; the trimmed rest is handed to
            // Attribute.feed, a new attribute opening at any other character while none is active.
            // Example: img src="a.png" gives tag img with src a.png; without a space or '/', the
            // whole text is the name.
            if (c == ' ' || c == '/') {
                tag = new Node(tagName.toString());
                // get attributes
                data = data.substring(i);
                Attribute attr = null;
                data = StringUtils.trim(data);
                for (i = 0; i < data.length(); i++) {
                    if (data.charAt(i) != '/' && data.charAt(i) != ' ' && attr == null) {
                        attr = new Attribute();
                        tag.addAttributeNode(attr);
                    }
                    if (attr != null && attr.feed(data.charAt(i))) {
                        attr = null;
                    }
                }
                break;
            }
            tagName.append(c);
        }
        
        try {
            if (tag == null) {
                tag = new Node(tagName.toString());
            }
            return tag;
        } finally {
            buffer.setLength(0);
        }
    }
    
    public static TextNode parseText(StringBuilder buffer) {
        try {
            return new TextNode(buffer.toString());
        } finally {
            buffer.setLength(0);
        }
    }
}
