/*
 * Navigation event saying a publishing was removed. toJson gives the payload, a type tag plus the
 * publishing id, that NavigatorCache.publishEvent broadcasts to the cluster, and toString gives
 * its log text.
 */
package com.zensario.book.domain.navigation;

import com.zensario.book.domain.Publishing;
import com.zensario.json.JsonObject;

public final class PublishingRemoveEvent extends NavigationEvent {

    private final Publishing publishing;

    public PublishingRemoveEvent(Publishing publishing) {
        this.publishing = publishing;
    }

    @Override
    public final String toString() {
        return "publishing_removed_" + publishing.getId();
    }

    @Override
    protected final JsonObject toJson() {
        JsonObject object = new JsonObject();

        object.putString("type", "PUBLISHING_REMOVE");
        object.putString("publishingId", publishing.getId());

        return object;
    }
}
