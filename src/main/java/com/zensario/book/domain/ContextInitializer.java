/*
 * Sets a numbering context's base URL, either from the given link or from the link of a publishing
 * looked up by id. The id is tried first as a publishing id, then as a book id for that book's
 * primary publishing. If no publishing is found or its link is blank, the context is left
 * untouched.
 */
package com.zensario.book.domain;

import com.zensario.model.ModelQueries;
import com.zensario.theme.numbering.NumberingContext;

import org.apache.commons.lang3.StringUtils;

public final class ContextInitializer {

    private final String id;

    private final String link;

    public ContextInitializer(String id) {
        this(id, null);
    }

    public ContextInitializer(String id, String link) {
        this.id = id;
        this.link = link;
    }

    public final String getLink() {
        return link;
    }

    public final void apply(NumberingContext context) {
        if (StringUtils.isNotBlank(link)) {
            context.getNumberingState().setBaseUrl(link);
        } else {
            Publishing publishing = ModelQueries.findById(Publishing.class, id);
            if (publishing == null) {
                publishing = PublishingLookup.findPrimaryByBookId(id);
            }
            String publishingLink;
            if (publishing != null && StringUtils.isNotBlank(publishingLink = publishing.getLink())) {
                context.getNumberingState().setBaseUrl(publishingLink);
            }
        }
    }

}
