/*
 * Publishes a document under a link, either by making one of its time tags public or by creating a
 * new always-present publishing. Before either path saves, resetPublishings withdraws the
 * document's public time tags and removes its always-present publishings.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.LinkValidator;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.PublishingType;
import com.zensario.util.AppUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DocPublishCall extends ApiRequestHandler
{
    @Override
    public void execute()
    {
        checkRequired("id", true);
        // The link is required and limited to 200 characters.
        checkParameter("link", true, 200);

        Book book = null;
        if (!hasErrors()) {
            book = BookUtils.findBookById(getParameter("id"));
            if (book == null) {
                addError(ErrorType.DOC_NOT_EXIST);
            } else {
                if (!api.isBookAvailable(book)) {
                    addError(ErrorType.API_HAS_NOT_DOC);
                    // This return is immediate, so no link error is added for an unreachable
                    // document.
                    return;
                }

                String link = getParameter("link");
                // The link is validated with the publishing prefix and the book id; the validator
                // returns "ok" or a message key, which is translated into the error. The link is
                // stored later without the prefix.
                String vlink = new LinkValidator().validate(AppUtils.getPublishingPrefix() + link, book.getId());
                if (!"ok".equals(vlink)) {
                    addErrorMessage(ErrorType.INVALID_LINK, I18n.translate(vlink));
                }
            }
        }

        if (hasErrors()) {
            return;
        }

        boolean isPublic = getBooleanParameter("isPublic");
        String tagId = getParameter("tagId");
        if (StringUtils.isNotBlank(tagId)) {
            // Publishing through a tag needs isPublic to be set, and the tag must belong to this
            // document and be a time tag.
            if (!isPublic) {
                addError(ErrorType.PUBLISHING_BY_TAG_REQUIRE_PUBLIC);
                return;
            }

            Publishing pt = PublishingLookup.findById(tagId);
            if (pt == null || !book.getId().equals(pt.getBookId())) {
                addError(ErrorType.TAG_NOT_EXIST);
                return;
            }

            if (!pt.isTimeTag()) {
                addError(ErrorType.IS_NOT_TIME_TAG);
                return;
            }

            // Resetting first withdraws any public time tag, the chosen one included; the chosen
            // tag is then given the link and made public.
            resetPublishings(book);

            pt.setLink(getParameter("link"));
            pt.setPublicAccessible(true);
            pt.save();
            return;
        }

        resetPublishings(book);

        Publishing pt = new Publishing();
        pt.setBook(book);
        pt.setType(PublishingType.ALWAYS_PRESENT);
        pt.setPublicAccessible(isPublic);
        pt.setLink(getParameter("link"));
        pt.insert();
    }

    /**
     * Public time tags lose their link and public flag, and always-present publishings are
     * deleted. Each changed entry is evicted from the PublishingLookup cache so later lookups read
     * the new state.
     */
    private static void resetPublishings(Book book)
    {
        List<Publishing> pts = PublishingLookup.findAllByBook(book);
        pts.forEach(t -> {
            if (t.isTimeTag() && t.isPublicAccessible()) {
                t.setLink(null);
                t.setPublicAccessible(false);
                t.save();
                PublishingLookup.evictCache(t);
                return;
            }

            if (t.isAlwaysPresent()) {
                t.delete();
                PublishingLookup.evictCache(t);
            }
        });
    }

}
