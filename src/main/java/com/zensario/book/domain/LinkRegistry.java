/*
 * Singleton filter, built with the publishing link add and remove event types, whose entries are
 * loaded from the link of every Publishing row. PublishingLookup.findByLink asks it first and
 * skips the query for links it does not allow.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.event.EventType;
import com.zensario.book.BotRequestFilter;
import com.zensario.model.ModelQueries;

/**
 * <p>
 * Cache document links.
 * </p>
 */
public final class LinkRegistry extends BotRequestFilter {

    public final static LinkRegistry INSTANCE = new LinkRegistry();

    private LinkRegistry() {
        super(
                EventType.PUBLISHING_LINK_ADD,
                EventType.PUBLISHING_LINK_REMOVE,
                "link"
        );
    }

    @Override
    protected final void loadEntries() {
        ModelQueries.forEach(Publishing.class, publishing ->
                restoreKey(publishing.getLink())
        );
    }

}
