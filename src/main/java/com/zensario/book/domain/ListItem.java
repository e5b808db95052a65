package com.zensario.book.domain;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListItem is a collection of StyledNode instances.
 */
final class ListItem  extends StyledNode
{

    private final List<StyledNode> children = new ArrayList<>();

    /**
     * Constructs a new list item instance with a single StyledNode instance containing the given plain text.
     */
    ListItem(final String text)
    {
        this(new StyledNode(text));
    }

    /**
     * Constructs a new list item instance with the given StyledNode instance.
     */
    ListItem(final StyledNode node)
    {
        addChild(node);
    }

    /**
     * Adds a StyledNode instance containing the given plain text.
     */
    final void appendContent(final String text)
    {
        addChild(new StyledNode(text));
    }

    /**
     * Adds the specified StyledNode instance.
     */
    private void addChild(final StyledNode node)
    {
        children.add(node);
        node.setParent(this);
    }

    /**
     * Returns true if our list of children does not contain more than one child, or if our first child is the given node.
     */
    final boolean acceptsSublist(final StyledNode node)
    {
        // Example: with children [text, sublist], the text node is accepted and the sublist is
        // not; with only one child, any node is accepted.
        if (children.size() < 2 || children.get(0) == node)
            return true;
        return false;
    }

    /**
     * Returns a list block for the given style type.  The block is only created if the last child of this item is not already a list block.
     */
    final ListBlock startSubList(final StyleType type)
    {
        // Reuses a trailing sub-list so that consecutive nested items of the same item go into one
        // list, even if their requested style differs.
        ListBlock block = null;
        if (!children.isEmpty())
        {
            final StyledNode last = children.get(children.size() - 1);
            if (last instanceof ListBlock)
                block = (ListBlock) last;
        }
        if (block == null)
        {
            block = new ListBlock(type);
            block.setParent(this);
            children.add(block);
        }
        return block;
    }

    @Override
    final void writeHtml(final XmlWriter writer)
    {
        String cssClass = null;
        // An item that starts with the placeholder has no text of its own; its class marks it as
        // continuing the previous item.
        if (!children.isEmpty() && children.get(0) == NOT_APPLICABLE)
            cssClass = "connected_list";
        writer.openTag("li", "class", cssClass);
        for (final StyledNode node : children)
        {
            node.writeHtml(writer);
        }
        writer.openTag("/li");
    }

    @Override
    final void emitTo(final ListVisitor visitor)
    {
        for (final StyledNode child : children)
        {
            child.emitTo(visitor);
        }
    }
}
