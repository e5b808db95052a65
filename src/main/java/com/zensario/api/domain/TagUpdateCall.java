/*
 * Renames a time tag and, if given, replaces its description, after checking that the tag exists,
 * is of type TIME_TAG and belongs to a document the calling API may use.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.PublishingType;

/**
 * API - Update a tag
 */
public class TagUpdateCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkParameter("name", true, 100);
        checkParameter("description", false, 2000);
        if (hasErrors()) {
            return;
        }

        Publishing tag;
        if ((tag = PublishingLookup.findById(getParameter("id"))) == null) {
            addError(ErrorType.TAG_NOT_EXIST);
            return;
        }
        // A publishing that is found but is not a TIME_TAG is refused rather than edited.
        if (tag.getType() != PublishingType.TIME_TAG) {
            addError(ErrorType.UPDATE_NOT_SUPPORTED);
            return;
        }
        if (!api.isDocAvailable(tag.getBookId())) {
            addError(ErrorType.API_HAS_NOT_DOC);
            return;
        }

        tag.setName(getParameter("name"));
        // Checking presence rather than content means a request without "description" keeps the
        // current one.
        if (hasParameter("description")) {
            tag.setDescription(getParameter("description"));
        }

        tag.save();
    }
}
