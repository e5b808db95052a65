/*
 * Represents a parsed markup tree: each element keeps a lower-cased tag name, an ordered attribute
 * list, its children and a parent link that appendChild sets. The tree is read back by walking
 * children recursively, as HTML (toString, toHtml), as markdown-like text (toMarkdown) or as
 * nested JSON (toJson), and it is queried with simple tag and class lookups. A node tagged "root"
 * acts as a bare container whose own tag is never printed, and TextNode leaves supply the actual
 * text. removeInsignificantText prunes blank text nodes in place.
 */
package com.zensario.base.tool.text.parser;

import com.zensario.base.tool.text.TextUtils;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Node {
    private static final Logger LOG = Logger.getLogger(Node.class.getName());
    /**
     * Tag names counted as block-level by isBlock; toHtml appends a blank line after each such
     * element that has children, and removeInsignificantText drops blank text just before one.
     */
    private static final Set<String> BLOCK_TAGS = new HashSet<>();
    static {
        BLOCK_TAGS.add("h1");
        BLOCK_TAGS.add("h2");
        BLOCK_TAGS.add("h3");
        BLOCK_TAGS.add("h4");
        BLOCK_TAGS.add("h5");
        BLOCK_TAGS.add("h6");
        BLOCK_TAGS.add("div");
        BLOCK_TAGS.add("p");
        BLOCK_TAGS.add("pre");
        BLOCK_TAGS.add("blockquote");
        BLOCK_TAGS.add("ul");
        BLOCK_TAGS.add("ol");
        BLOCK_TAGS.add("li");
        BLOCK_TAGS.add("dl");
        BLOCK_TAGS.add("dt");
        BLOCK_TAGS.add("dd");
        BLOCK_TAGS.add("table");
        BLOCK_TAGS.add("thead");
        BLOCK_TAGS.add("tbody");
        BLOCK_TAGS.add("tfoot");
        BLOCK_TAGS.add("tr");
        BLOCK_TAGS.add("th");
        BLOCK_TAGS.add("td");
        BLOCK_TAGS.add("hr");
    }
    
    private final String tagName;
    private Node parent;
    private List<Node> children = new ArrayList<>();
    private List<Attribute> attributes = new ArrayList<>();
    
    public Node(String tagName) {
        // Lower-casing here means every tag comparison in this class (selectFirst,
        // getElementsByTag, toMarkdown) only matches lower-case names; a selector like DIV finds
        // nothing.
        this.tagName = tagName.toLowerCase();
    }
    
    public final String getTagName() {
        return this.tagName;
    }
    
    public final List<Node> getChildren() {
        return this.children;
    }

    /**
     * The given list is used as is: parent links of its nodes are left unchanged.
     */
    public final void setChildren(List<Node> children) {
        this.children = children;
    }

    public final Node getParent() {
        return this.parent;
    }
    
    /**
     * Sets the back link used by getParent, previousSibling and nextSibling before adding the
     * child at the end.
     */
    public void appendChild(Node child) {
        child.parent = this;
        this.children.add(child);
    }
    
    /**
     * Appends without checking for an existing name, so duplicates are possible; getAttribute and
     * setAttribute only see the first one.
     */
    public final void addAttribute(String name, String value) {
        this.attributes.add(new Attribute(name, value));
    }
    
    public final void addAttributeNode(Attribute attribute) {
        this.attributes.add(attribute);
    }
    
    /**
     * Updates the first attribute with this exact, case-sensitive name, or appends a new one when
     * none matches.
     */
    public final void setAttribute(String name, String value) {
        for (Attribute attr : this.attributes) {
            if (attr.getName().equals(name)) {
                attr.setValue(value);
                return;
            }
        }
        addAttribute(name, value);
    }
    
    public final String getAttribute(String name) {
        for (Attribute attr : this.attributes) {
            if (attr.getName().equals(name)) {
                return attr.getValue();
            }
        }
        return null;
    }
    
    /**
     * Returns 0 for a missing, blank or non-numeric value, logging a warning only in the
     * non-numeric case. Example: "12" gives 12, while " 12" fails Integer.parseInt on the space
     * and gives 0.
     */
    public final int getIntAttribute(String name) {
        String value = getAttribute(name);
        if (StringUtils.isNotBlank(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LOG.warning("Invalid int attribute " + name + ": " + value);
                return 0;
            }
        }
        return 0;
    }
    
    public final List<Attribute> getAttributes() {
        return this.attributes;
    }
    
    public final void removeAttribute(String name) {
        // Builds a new list without the matching attributes, so a list obtained earlier from
        // getAttributes no longer reflects this node.
        this.attributes = this.attributes.stream().filter((attr) -> {
            return name.equals(attr.getName()) == false;
        }).collect(Collectors.toList());
    }
    
    public final boolean hasClass(String clazz) {
        String classes = getAttribute("class");
        if (classes == null) {
            return false;
        }
        // Classes are split on single spaces only and compared case-sensitively; tabs or other
        // whitespace are not treated as separators.
        for (String c : classes.split(" ")) {
            if (c.equals(clazz)) {
                return true;
            }
        }
        return false;
    }
    
    public final String getClassName() {
        return getAttribute("class");
    }
    
    private boolean isNotRoot() {
        return "root".equals(this.tagName) == false;
    }
    
    public final boolean isText() {
        return "text".equals(this.tagName);
    }
    
    public final boolean isBlock() {
        return BLOCK_TAGS.contains(this.tagName.toLowerCase());
    }
    
    public final boolean isVoidElement() {
        return TextUtils.isVoidElement(this.tagName.toLowerCase());
    }
    
    /**
     * Element tags are dropped and only TextNode leaves contribute text, with three special cases
     * below. Example: <p><a>T</a><br>body</p> renders as "(H)T\nbody", since the link yields its
     * text and the br nothing.
     */
    public String toMarkdown() {
        StringBuilder mdown = new StringBuilder();
        
        if (this.tagName.equals("ul")) {
            // Only li children become "* " items, each on a new line; any other child of a list,
            // including whitespace text, is left out.
            for (Node child : this.children) {
                if (child.tagName.equals("li")) {
                    Node li = child;
                    mdown.append("\n* ");
                    mdown.append(li.toMarkdown());
                }
            }
        }
        else if (this.tagName.equals("li") && this.children.size() > 2) {
            // a leading link followed by <br> is emphasized
            Node a = this.children.get(0);
            Node br = this.children.get(1);
            int start = 0;
            // Both positions exist because of the size check above; whitespace text before the
            // link or between it and the br stops the match.
            if (a.tagName.equals("a") && br.tagName.equals("br")) {
                // Without a leading link and <br>, all children are rendered from the first one.
                mdown.append("<span class=\"emphasis\">").append(this.children.get(0).toMarkdown()).append("</span>");
                start = 2;
            }
            for (int i = start; i < this.children.size(); i++) {
                mdown.append(this.children.get(i).toMarkdown());
            }
        }
        else if (this.tagName.equals("p") && this.children.size() > 2
                && this.children.get(0).tagName.equals("a") && this.children.get(1).tagName.equals("br")) {
            // a leading link followed by <br> becomes a heading
            if (this.children.get(0).tagName.equals("a") && this.children.get(1).tagName.equals("br")) {
                mdown.append("(H)").append(this.children.get(0).toMarkdown()).append("\n");
            }
            // Starts at 2 to skip the link, already printed as the heading, and the br.
            for (int i = 2; i < this.children.size(); i++) {
                mdown.append(this.children.get(i).toMarkdown());
            }
        }
        else {
            // recurse
            for (Node child : this.children) {
                mdown.append(child.toMarkdown());
            }
        }
        
        return mdown.toString();
    }
    
    /**
     * Renders the node as html.
     * @return Html string
     */
    public String toHtml() {
        StringBuilder html = new StringBuilder();
        // Childless non-void elements get an explicit closing tag here, as in toString().
        if (isNotRoot() && this.children.isEmpty()) {
            html.append("<").append(this.tagName);
            if (this.attributes.isEmpty() == false) {
                for (Attribute attr : this.attributes) {
                    html.append(" ").append(attr);
                }
            }
            if (isVoidElement()) {
                html.append("/>");
            } else {
                html.append("></").append(this.tagName).append(">");
            }
            return html.toString();
        } else if (isNotRoot()) {
            html.append("<").append(this.tagName);
            if (this.attributes.isEmpty() == false) {
                for (Attribute attr : this.attributes) {
                    html.append(" ").append(attr);
                }
            }
            html.append(">");
        }
        
        for (Node child : this.children) {
            html.append(child.toHtml());
        }
        
        if (isNotRoot()) {
            html.append("</").append(this.tagName).append(">");
        }
        
        // Separates block elements with a blank line; this is the only difference from toString,
        // which adds no separators.
        if (isBlock()) {
            html.append("\n\n");
        }
        
        return html.toString();
    }
    
    /**
     * Remove insignificant whitespace; e.g. when a text node followed by a block node.
     */
    public final void removeInsignificantText() {
        // A blank text node is dropped when i is within two of length, or when the next entry is
        // null, a text node or a block element; non-text children are cleaned recursively, so the
        // whole subtree is pruned in place.
        List<Node> nodes = this.children;
        int length = nodes.size();
        int i = 0;
        for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
            final Node node = it.next();
            if (node instanceof TextNode) {
                TextNode text = (TextNode) node;
                if (text.isBlank()) {
                    // Example: with children [blank text, div, span], length is 3 and i is 0, so
                    // the next entry div is checked and, being a block, the text is removed.
                    if (i < length - 2) {
                        Node next = nodes.get(i + 1);
                        if (next == null || next instanceof TextNode) {
                            it.remove();
                            length--;
                        } else if (next.isBlock()) {
                            it.remove();
                            length--;
                        }
                    } else {
                        it.remove();
                        length--;
                    }
                }
            } else {
                node.removeInsignificantText();
            }
            i++;
        }
    }
    
    public final Node parentNode() {
        return this.parent;
    }
    
    public final Node firstChild() {
        return this.children.isEmpty() ? null : this.children.get(0);
    }
    
    /**
     * Searches direct children only, not deeper descendants, and returns the first match or null.
     */
    public final Node selectFirst(String selector) {
        if (this.children.isEmpty()) {
            return null;
        }
        
        String tagName = null;
        String tagSelector = null;
        
        // Only the first '.' splits the selector: "div.note" means tag div with class note,
        // ".note" means any tag with that class, and "div.a.b" looks for the single class a.b.
        int breakpoint = selector.indexOf(".");
        if (breakpoint == -1) {
            tagName = selector;
        } else if (breakpoint == 0) {
            // class selector
            tagSelector = selector.substring(1);
        } else {
            tagName = selector.substring(0, breakpoint);
            tagSelector = selector.substring(breakpoint + 1);
        }
        
        if (tagName == null) {
            for (Node child : this.children) {
                if (child.hasClass(tagSelector)) {
                    return child;
                }
            }
        } else if (tagSelector == null) {
            for (Node child : this.children) {
                if (tagName.equals(child.tagName)) {
                    return child;
                }
            }
        } else {
            for (Node child : this.children) {
                if (tagName.equals(child.tagName) && child.hasClass(tagSelector)) {
                    return child;
                }
            }
        }
        
        return null;
    }
    
    public final Node previousSibling() {
        if (this.parent == null) {
            return null;
        }
        List<Node> siblings = this.parent.children;
        // Starts at index 1 because the first child has no previous sibling; nodes are matched by
        // identity.
        for (int x = 1; x < siblings.size(); x++) {
            if (siblings.get(x) == this) {
                return siblings.get(x - 1);
            }
        }
        return null;
    }
    
    public final Node nextSibling() {
        if (this.parent == null) {
            return null;
        }
        List<Node> siblings = this.parent.children;
        for (int x = 0; x < siblings.size(); x++) {
            Node sibling = siblings.get(x);
            // The last child has no next sibling, so it falls through to null.
            if ((sibling == this) && x < siblings.size() - 1) {
                return siblings.get(x + 1);
            }
        }
        return null;
    }
    
    // serializes the node and its children as html
    @Override
    public String toString() {
        StringBuilder html = new StringBuilder();
        // Childless non-void elements get an explicit closing tag, so the output is valid HTML,
        // as in toHtml().
        if (isNotRoot() && this.children.isEmpty()) {
            html.append("<").append(this.tagName);
            if (this.attributes.isEmpty() == false) {
                for (Attribute attr : this.attributes) {
                    html.append(" ").append(attr);
                }
            }
            if (isVoidElement()) {
                html.append("/>");
                return html.toString();
            } else {
                html.append(">");
                html.append("</").append(this.tagName).append(">");
                return html.toString();
            }
        } else if (isNotRoot()) {
            html.append("<").append(this.tagName);
            if (this.attributes.isEmpty() == false) {
                for (Attribute attr : this.attributes) {
                    html.append(" ").append(attr);
                }
            }
            html.append(">");
        }
        
        for (Node child : this.children) {
            html.append(child.toString());
        }
        
        if (isNotRoot()) {
            html.append("</").append(this.tagName).append(">");
        }
        
        return html.toString();
    }
    
    /**
     * Serializes only the children, leaving out this node's own tag and attributes.
     */
    public final String innerHtml() {
        StringBuilder html = new StringBuilder();
        for (Node child : this.children) {
            html.append(child.toString());
        }
        return html.toString();
    }
    
    /**
     * Replaces all children with one TextNode whose parent link is not set, so its sibling lookups
     * return null; TextNode overrides this to change its own text instead.
     */
    public void setText(String text) {
        this.children = new ArrayList<>();
        this.children.add(new TextNode(text));
    }
    
    public final List<Node> getElementsByTag(String tagName) {
        List<Node> elements = new ArrayList<>();
        // Accepts a comma-separated list such as "h1, h2"; results come grouped by selector in the
        // given order, each group in depth-first document order, and a node matching two selectors
        // appears twice. This node itself is never included.
        for (String tagSelector : tagName.split(",")) {
            collectByTag(elements, this, tagSelector.trim());
        }
        return elements;
    }
    
    private void collectByTag(List<Node> elements, Node root, String tagName) {
        for (Node child : root.children) {
            if (tagName.equals(child.tagName)) {
                elements.add(child);
            }
            // Recurses into every child, matching or not, so nested elements of the same tag are
            // all collected.
            collectByTag(elements, child, tagName);
        }
    }
    
    /**
     * Attributes become top-level keys beside "tagName", trimmed and skipping blank names. flat
     * only omits this node's children; nested calls always pass false, so otherwise the full
     * subtree is included.
     */
    public final JsonObject toJson(boolean flat) {
        JsonObject json = new JsonObject();
        
        json.putString("tagName", this.tagName);
        this.attributes.forEach((attr) -> {
            String name = attr.getName();
            if (StringUtils.isNotBlank(name)) {
                json.putString(name.trim(), attr.getValue());
            }
        });
        
        if (flat == false && this.children.isEmpty() == false) {
            json.putArray("children", (JsonArray array) -> {
                this.children.forEach((child) -> {
                    array.addValue(child.toJson(false));
                });
            });
        }
        
        return json;
    }
}
