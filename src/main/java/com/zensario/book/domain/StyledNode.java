package com.zensario.book.domain;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;

import static com.zensario.theme.StyleType.NORMAL;
import static com.zensario.theme.StyleType.ORDERED_LIST;

/**
 * A StyledNode is a node in a tree of styled content.  The StyledNode base class represents an unstyled block containing plain text.
 */
class StyledNode
{

    private final StyleType styleType;
    private String text;
    private String cssClass;

    private StyledNode parent;

    /**
     * Shared placeholder used when a sub-list starts under an item that has no text; emitTo skips
     * it and ListItem tests it by identity.
     */
    static final StyledNode NOT_APPLICABLE = new StyledNode("N/A");
    /**
     * Constructs a new StyledNode instance with the {@linkplain StyleType#NORMAL} style.
     */
    StyledNode()
    {
        this(NORMAL);
    }

    /**
     * Constructs a new StyledNode instance with the {@linkplain StyleType#NORMAL} style and the specified plain text.
     *
     * @param text the plain text
     */
    StyledNode(final String text)
    {
        this(text, null);
    }

    /**
     * Constructs a new StyledNode instance with the {@linkplain StyleType#NORMAL} style, the specified plain text and CSS class.
     *
     * @param text the plain text
     * @param cssClass the CSS class
     */
    StyledNode(
            final String text,
            final String cssClass)
    {
        // All text constructors give the NORMAL style; only the StyleType constructor sets another
        // style.
        this(NORMAL);
        this.text = text;
        this.cssClass = cssClass;
    }

    /**
     * Constructs a new StyledNode instance with specified style.
     *
     * @param styleType the style
     */
    StyledNode(final StyleType styleType)
    {
        this.styleType = styleType;
    }

    /**
     * Returns this node's style type.
     */
    final StyleType getBlockType()
    {
        return styleType;
    }

    /**
     * Sets this node's parent node.
     *
     * @param parent the parent
     */
    final void setParent(final StyledNode parent)
    {
        this.parent = parent;
    }

    /**
     * Outputs this node as an HTML paragraph.
     */
    void writeHtml(final XmlWriter writer)
    {
        writer
                .openTag("p", "class", cssClass)
                .appendText(text)
                .openTag("/p");
    }

    /**
     * Call the visitor with this node's text and some context information for this node.
     *
     * @param visitor a ListVisitor
     */
    void emitTo(final ListVisitor visitor)
    {
        if (this == NOT_APPLICABLE)
            return;
        // Number of ListItem ancestors, minus one.
        final int depth;
        {
            int count = -1;
            StyledNode node = this;
            while (node != null)
            {
                node = node.parent;
                if (node instanceof ListItem)
                    count++;
            }
            depth = count;
        }
        int level = -1;
        boolean turnAround = false;
        boolean ordered = false;
        // Only nodes with a grandparent get list context; that parent is assumed to be a ListItem,
        // so the cast would fail for any other parent.
        if (parent != null && parent.parent != null)
        {
            level = depth;
            turnAround = ((ListItem) parent).acceptsSublist(this);
            // Ordered-ness comes from the enclosing list block's style.
            ordered = parent.parent.styleType == ORDERED_LIST;
        }
        visitor.accept(text, level, turnAround, ordered);
    }

}
