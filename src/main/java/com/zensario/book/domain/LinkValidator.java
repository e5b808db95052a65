/*
 * Checks a proposed document link and returns a message key, or 'ok' when it passes. Only ASCII
 * letters, digits, '_', '/' and '-' are accepted, and the link may not begin with '/' or with 'r/'
 * in either case. It must not belong to another book's publishing; with a null bookId, any
 * existing publishing using the link fails it.
 */
package com.zensario.book.domain;

import com.zensario.util.AppUtils;

public final class LinkValidator {

    public final String validate(String link, String bookId) {
        for (int i = 0; i < link.length(); i++) {
            char ch = link.charAt(i);
            if (ch != '_' && ch != '/' && ch != '-' && !AppUtils.isAsciiAlphanumeric(ch)) {
                return "message.invalid_document_link";
            }
        }
        if (link.startsWith("/")) {
            return "message.slash_is_not_allowed_for_start_position";
        } else if (link.startsWith("r/") || link.startsWith("R/")) {
            return "message.r_slash_is_not_allowed_for_start_position";
        } else {
            Publishing publishing = PublishingLookup.findByLink(link);
            if (publishing == null || bookId != null && bookId.equals(publishing.getBookId())) {
                return "ok";
            } else {
                return "message.is_not_unique_document_link";
            }
        }
    }

}
