package com.zensario.base.tool.text.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single-use, forgiving parser: an unmatched closing tag just moves up one level, and a missing
 * closing tag is implied at the end of input.
 */
public final class HtmlParser {
    private String input;
    private int length;
    private int pos = 0;
    
    private Node current = new Node("root");

    private StringBuilder buffer;
    
    /**
     * Open elements, most recent first (index 0), used to find the match for a closing tag.
     */
    private final List<Node> stack = new ArrayList<>();
    
    public HtmlParser(String input) {
        if (input != null) {
            this.input = input;
            this.length = this.input.length();
        }
    }

    public final Node parse() {
        if (this.input == null) {
            return null;
        }
        
        this.buffer = new StringBuilder();
        
        for (this.pos = 0; this.pos < this.length; this.pos++) {
            char c = this.input.charAt(this.pos);

            // A '<' as the last character is kept as text.
            if (c == '<' && this.pos < this.length - 1) {
                char next = this.input.charAt(pos + 1);

                if (next == '?') { // skip directives
                    for (int pos = this.pos; pos < this.length; pos++) {
                        // pos + 1 can go past the end when "<?" is never closed, which throws
                        // StringIndexOutOfBoundsException.
                        if (this.input.charAt(pos) == '?' && this.input.charAt(pos + 1) == '>') {
                            this.pos++;
                            break;
                        }
                        this.pos++;
                    }
                } else if (next == '!') { // skip comments
                    // Skips everything from "<!" up to the next '>', so a comment holding '>' ends
                    // early.
                    for (int pos = this.pos; pos < this.length; pos++) {
                        if (this.input.charAt(pos) == '>') {
                            break;
                        }
                        this.pos++;
                    }
                } else {
                    // this.pos now points at the character after '<', so the tag text starts with
                    // '/' for closing tags.
                    char nextToNext = this.input.charAt(++this.pos);
                    
                    // starting or ending tag
                    if (nextToNext == '/') {
                        // closing tag
                        flushText();

                        for (int pos = this.pos; pos < this.length; pos++) {
                            char d = this.input.charAt(pos);
                            if (d == '>') {
                                // The buffer holds "/name"; dropping the slash leaves the raw
                                // name, which is compared case-sensitively against lower-cased tag
                                // names.
                                String tag = buffer.substring(1); // remove slash
                                this.buffer.setLength(0);
                                if (stack.size() > 1) {
                                    // Pops entries until it finds the matching tag, so closing an
                                    // outer tag also closes the inner ones; if no entry matches,
                                    // the stack is emptied. When only one entry is open, nothing
                                    // is popped.
                                    for (Iterator<Node> it = stack.iterator(); it.hasNext();) {
                                        Node e = it.next();
                                        it.remove();
                                        if (tag.equals(e.getTagName())) {
                                            this.current = e;
                                            break;
                                        }
                                    }
                                }
                                break;
                            } else {
                                this.buffer.append(d);
                                this.pos++;
                            }
                        }

                        // traverse 1 level up
                        if (this.current != null && this.current.getParent() != null) {
                            this.current = this.current.getParent();
                        }

                    } else {
                        // opening tag
                        flushText();

                        StringBuilder tag = new StringBuilder();
                        for (int pos = this.pos; pos < this.length; pos++) {
                            char d = this.input.charAt(pos);
                            if (d == '>') {
                                Node parsed = NodeFactory.parseTag(tag);
                                attach(parsed);
                                // this.pos sits on the character before '>', so a trailing '/'
                                // marks a self-closing tag that is never pushed.
                                if (this.input.charAt(this.pos - 1) == '/' || parsed.isVoidElement()) {
                                    // void tag
                                    break;
                                }
                                stack.add(0, parsed);
                                this.current = parsed;
                                break;
                            } else {
                                tag.append(d);
                                this.pos++;
                            }
                        }
                    }
                }
            } else {
                this.buffer.append(c);
            }
        }

        if (this.current == null) {
            return flushText();
        } else {
            flushText();
            // Walks up from wherever parsing stopped to the root, which implicitly closes any tags
            // still open.
            while (this.current.getParent() != null) {
                this.current = this.current.getParent();
            }
            return this.current;
        }
    }
    
    /**
     * The clean flag is ignored; cleanup always runs.
     */
    public final Node parseAndClean(boolean clean) {
        Node doc = parse();
        if (doc != null) {
            doc.removeInsignificantText();
        }
        return doc;
    }
    
    private Node flushText() {
        if (this.buffer.length() == 0) {
            return null;
        }
        TextNode text = NodeFactory.parseText(this.buffer);
        attach(text);
        return text;
    }
    
    private void attach(Node node) {
        // current is never null in the code shown, since it starts as root and is only moved to a
        // parent when one exists.
        if (this.current == null) {
            return;
        }
        // Text nodes can't hold children, so the node is attached to the text node's parent
        // instead.
        if (this.current instanceof TextNode) {
            this.current = this.current.getParent();
        }
        this.current.appendChild(node);
    }
}
