package com.zensario.book.domain;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.StyleType;

import java.util.ArrayList;
import java.util.List;

import static com.zensario.theme.StyleType.ORDERED_LIST;

/**
 * A ListBlock is a collection of ListItem instances.
 */
final class ListBlock extends StyledNode
{

    private final List<ListItem> items = new ArrayList<>();

    ListBlock(final StyleType type)
    {
        super(type);
    }

    /**
     * Adds a new ListItem containing the specified plain text.
     */
    final void appendContent(final String text)
    {
        addItem(new ListItem(text));
    }

    /**
     * Adds a new ListItem containing the specified StyledNode instance.
     */
    final void addNode(final StyledNode node)
    {
        addItem(new ListItem(node));
    }

    /**
     * Adds the specified ListItem.
     */
    private void addItem(final ListItem item)
    {
        items.add(item);
        // The parent link is needed for emitTo's depth count and its ordered check.
        item.setParent(this);
    }

    /**
     * Returns the last ListItem in this block; if this block is empty, an item
     * wrapping {@link #NOT_APPLICABLE} is added first.
     */
    final ListItem getLastItem()
    {
        // Starting a sub-list on an empty block creates a placeholder item, so the nested list
        // still has an item to hang from.
        if (items.isEmpty())
            items.add(new ListItem(NOT_APPLICABLE));
        return items.get(items.size() - 1);
    }

    /**
     * Starts a new sub-list.
     */
    final ListBlock startSubList(final StyleType type)
    {
        return getLastItem().startSubList(type);
    }

    @Override
    final void writeHtml(final XmlWriter writer)
    {
        // Any style other than ORDERED_LIST is written as "ul".
        final String tagName = getBlockType() == ORDERED_LIST ? "ol" : "ul";
        writer.openTag(tagName);
        for (final ListItem item : items)
        {
            item.writeHtml(writer);
        }
        writer.openTag("/" + tagName);
    }

    @Override
    final void emitTo(final ListVisitor visitor)
    {
        for (final ListItem item : items)
        {
            item.emitTo(visitor);
        }
    }
}
